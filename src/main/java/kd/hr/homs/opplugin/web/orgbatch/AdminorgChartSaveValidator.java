/*
 * Checks the rows of an org-chart entry through the shared batch-bill check context and reports
 * each finding as an error on the entity. It holds the entry key and cache model given by its
 * creator. It runs only when no earlier validator has already reported errors.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.domain.batchbill.models.OrgBatchCheckCacheModel;
import kd.hr.homs.business.domain.batchbill.service.impl.OrgBatchBillCheckContext;
import kd.hr.homs.common.model.CalibratorBean;

public class AdminorgChartSaveValidator extends AbstractValidator {

    /**
     * Property name under which the entryentity rows are placed on the synthetic bill built for
     * the check.
     */
    private String entryKey;
    private OrgBatchCheckCacheModel cacheModel;


    public AdminorgChartSaveValidator(String entryKey, OrgBatchCheckCacheModel cacheModel) {
        this.entryKey = entryKey;
        this.cacheModel = cacheModel;
    }

    @Override
    public void validate() {
        // 结构校验-getValidateContext
        ValidateResultCollection validateResultCollection = this.getValidateContext().getValidateResults();
        // Only the first error group's info is inspected; if it has entries, validation stops
        // without adding anything.
        if (validateResultCollection != null && !CollectionUtils.isEmpty(validateResultCollection.getValidateErrors())
                && !CollectionUtils.isEmpty(validateResultCollection.getValidateErrors().get(0).getAllErrorInfo())) {
            return;
        }
        // Mutates the cache model held by this validator, so every entity checked after this sees
        // operate type 3.
        cacheModel.setOperateType(3);
        // 校验数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject checkObject = dataEntity.getDataEntity();
            DynamicObjectCollection entryColl = checkObject.getDynamicObjectCollection("entryentity");
            // An entity with no entryentity rows gets one error and is not passed to the check
            // context.
            if (CollectionUtils.isEmpty(entryColl)) {
                String message = ResManager.loadKDString("没有“组织调整”的数据，请调整后再操作“提交”。",
                        "OrgBatchBillSaveAndSubmitValidator_01", "odc-homs-opplugin");
                this.addErrorMessage(dataEntity, message);
                continue;
            }
            HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
            // Builds an empty batch-change bill that carries only the rows, plus the bill id and
            // effect date from the cache model, so the check context sees them as one bill.
            DynamicObject newCheckObj = billHelper.generateEmptyDynamicObject();
            newCheckObj.set(entryKey, entryColl);
            newCheckObj.set("id", cacheModel.getCurrentBillId());
            newCheckObj.set("effdt", cacheModel.getEffectDate());
            OrgBatchBillCheckContext context = new OrgBatchBillCheckContext(newCheckObj, cacheModel);
            List<CalibratorBean> beanList = context.handle();
            if (!CollectionUtils.isEmpty(beanList)) {
                beanList.forEach(bean -> this.addErrorMessage(dataEntity, bean.getMessage("odc-homs-business")));
            }
        }
    }
}
