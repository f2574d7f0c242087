/*
 * Checks batch-change bills before save or submit. For each bill it first decides, from the
 * operation key and whether any change entry holds rows, whether to reject the bill with a fixed
 * message. Bills that pass go through the shared check context, and its findings become errors.
 * One cache model and one list of entry keys are built once and reused for every bill in the call.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.batchbill.models.OrgBatchCheckCacheModel;
import kd.hr.homs.business.domain.batchbill.service.impl.OrgBatchBillCheckContext;
import kd.hr.homs.business.domain.orgfast.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;

public class OrgBatchBillSaveAndSubmitValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(OrgBatchBillSaveAndSubmitValidator.class);
    /**
     * Set at the start of each validate call from the OP_OPERATE_KEY option variable; an empty
     * value is later replaced by the validator's own operate key.
     */
    private String operateKey;

    @Override
    public void validate() {
        operateKey = this.getOption().getVariableValue("OP_OPERATE_KEY", "");
        long startTime = System.currentTimeMillis();
        // 结构校验-getValidateContext
        ValidateResultCollection validateResultCollection = this.getValidateContext().getValidateResults();
        // If an earlier validator already left errors in the first error group, nothing else is
        // checked.
        if (validateResultCollection != null && !CollectionUtils.isEmpty(validateResultCollection.getValidateErrors())
                && !CollectionUtils.isEmpty(validateResultCollection.getValidateErrors().get(0).getAllErrorInfo())) {
            return;
        }
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
        // Uses operate type 2 with check type billBatch; the bill id and effect date on this model
        // are overwritten for each bill before its check.
        cacheModel.setOperateType(2);
        cacheModel.setCheckType("billBatch");
        // 校验数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<String> entryKeyList = new ArrayList<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Entry keys come from the first bill and are reused for the rest; they are fetched
            // again only while the list is still empty.
            if (entryKeyList.isEmpty()) {
                entryKeyList = EntryEntityEnum.getEntryKeysWithExt(dataEntity.getDataEntity());
            }
            DynamicObject checkObject = dataEntity.getDataEntity();
            // A non-empty message skips the check context for this bill, so the bill reports only
            // that one precheck error.
            String message = showMessageBeforeCheck(checkObject, entryKeyList);
            if (HRStringUtils.isEmpty(message)) {
                cacheModel.setCurrentBillId(checkObject.getLong("id"));
                cacheModel.setEffectDate(checkObject.getDate("effdt"));
                OrgBatchBillCheckContext context = new OrgBatchBillCheckContext(checkObject, cacheModel);
                List<CalibratorBean> beanList = context.handle();
                if (!CollectionUtils.isEmpty(beanList)) {
                    beanList.forEach(bean -> this.addErrorMessage(dataEntity, bean.getMessage("odc-homs-business")));
                }
            } else {
                this.addErrorMessage(dataEntity, message);
            }
        }
        // Logs the elapsed milliseconds; this line is not reached when the early return for prior
        // errors fires.
        logger.info(String.format(Locale.ROOT, "OrgBatchBillSaveAndSubmitValidator() time cost is: %s", (System.currentTimeMillis() - startTime)));
    }

    /**
     * 计算校验问题
     */
    private String showMessageBeforeCheck(DynamicObject checkObject, List<String> entryKeyList) {
        String message = null;
        boolean isChange = isChange(checkObject, entryKeyList);
        // Resolved on every bill, but once non-empty the key keeps its value for the rest of the
        // call.
        operateKey = HRStringUtils.isEmpty(operateKey) ? this.getOperateKey() : operateKey;
        switch (operateKey) {
            case "save":
                if (!isChange) {
                    message = ResManager.loadKDString("没有“组织调整”的数据，请调整后再操作“保存”。",
                            "OrgBatchBillSaveAndSubmitValidator_04", "odc-homs-opplugin");
                }
                break;
            // Falls through into the wftask_save case on purpose. If there is no workflow and also
            // no adjustment, the later no-adjustment message replaces the workflow message.
            case "submit":
                if (!this.getIsHasWorkFlow()) {
                    message = ResManager.loadKDString("提交失败，当前单据没有可用的工作流，请保存单据后前往“流程服务云>工作流服务>设计中心>流程设计”中新增或发布流程。",
                            "OrgBatchBillSaveAndSubmitValidator_02", "odc-homs-opplugin");
                }
                // 提交继续校验是否存在组织调整
            case "wftask_save":
                if (!isChange) {
                    message = ResManager.loadKDString("没有“组织调整”的数据，请调整后再操作“提交”。",
                            "OrgBatchBillSaveAndSubmitValidator_01", "odc-homs-opplugin");
                }
                break;
            case "submiteffect":
                if (!isChange) {
                    message = ResManager.loadKDString("没有“组织调整”的数据，请调整后再操作“提交并生效”。",
                            "OrgBatchBillSaveAndSubmitValidator_03", "odc-homs-opplugin");
                }
                break;
            // Any other operation key yields no message, so the bill always goes on to the check
            // context.
            default:
                break;
        }
        return message;
    }

    /**
     * 单据是否存在已发布且未废弃的流程
     *
     * @return true：存在 false：不存在
     */
    private boolean getIsHasWorkFlow() {
        // The lookup uses the entity type name of the first bill; a workflow model counts only
        // when publish is '1' and discard is '0'.
        String entityNumber = this.getDataEntities()[0].getDataEntity().getDataEntityType().getName();
        HRBaseServiceHelper wfHelper = new HRBaseServiceHelper("wf_model");
        QFilter qFilter = new QFilter("entrabill", "=", entityNumber);
        qFilter.and("publish", "=", '1').and("discard", "=", '0');
        return wfHelper.isExists(qFilter);
    }

    /**
     * 是否存在组织调整 存在则返回true 不存在则返回false
     */
    private boolean isChange(DynamicObject checkObject, List<String> entryKeyList) {
        logger.info("isChange entryKeys:{}", entryKeyList);
        // Returns true at the first entry key whose collection has rows. An empty key list yields
        // false, so every operation that checks for adjustments rejects the bill.
        for (String entryKey : entryKeyList) {
            DynamicObjectCollection entryColl = checkObject.getDynamicObjectCollection(entryKey);
            if (!CollectionUtils.isEmpty(entryColl)) {
                return true;
            }
        }
        return false;
    }
}
