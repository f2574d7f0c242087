/*
 * Expands each imported merge or split row into separate homs_batchorgentity detail records and
 * runs a nested operation on them. The single org (after merge, or before split) gets one detail.
 * Each org in the multi-org collection gets another detail that also points at the single org.
 * Details copy the org's own fields, then take scene, reason, description, type, bill, date and
 * org from the imported row. Errors from the nested operation are reported against the imported
 * row's key.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.homs.business.domain.batchbill.repository.AdminOrgBatchChgHelper;
import kd.hr.homs.formplugin.web.orgbatch.impo.EntryImportHandler;
import kd.hr.homs.opplugin.web.orgbatch.validator.AdminOrgBatchDetailChangeReasonValidator;
import kd.hr.homs.opplugin.web.orgbatch.validator.AdminOrgBatchDetailChangeScenceValidator;
import kd.hr.homs.opplugin.web.orgbatch.validator.AdminOrgBatchDetailOrgDisableValidator;
import kd.hr.homs.opplugin.web.orgbatch.validator.AdminOrgBatchDetailOrgProcessValidator;

/**
 * 合并转划信息保存
 * 
 */
public abstract class AdminorgBatchImportMergeAndSplitSaveOp extends HRDataBaseOp {
    /**
     * 日志
     */
    private final static Log LOGGER = LogFactory.getLog(AdminorgBatchImportMergeAndSplitSaveOp.class);

    /**
     * super is not called here, so the parent's validators are not added.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AdminOrgBatchDetailChangeScenceValidator());
        e.addValidator(new AdminOrgBatchDetailChangeReasonValidator());
        e.addValidator(new AdminOrgBatchDetailOrgDisableValidator());
        e.addValidator(new AdminOrgBatchDetailOrgProcessValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // 原本的dataEntity只有单个，其他的都是集合，需要同步其他的字段改动
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            String prefixValue = this.getPrefixValue();
            DynamicObjectCollection multiOrgs;
            DynamicObject singleOrgDy;
            // 按合并/拆分取单组织和多组织
            if ("merge".equals(prefixValue)) {
                multiOrgs = dynamicObject.getDynamicObjectCollection("beforemerge_org");
                singleOrgDy = dynamicObject.getDynamicObject("aftermerge_org");
            } else {
                multiOrgs = dynamicObject.getDynamicObjectCollection("aftersplit_org");
                singleOrgDy = dynamicObject.getDynamicObject("beforesplit_org");
            }
            List<DynamicObject> multiDetailList = new ArrayList<>(10);
            // Example: merging A and B into C yields three details. The first is C with
            // aftermergeorgid C; then A and B each get beforemergeorgid set to their own id and
            // aftermergeorgid set to C.
            DynamicObject detailEntity = buildDetailEntity(dynamicObject, singleOrgDy);
            String singleFieldName = "merge".equals(prefixValue) ? "aftermergeorgid" : "beforesplitorgid";
            detailEntity.set(singleFieldName, singleOrgDy.getLong("id"));
            multiDetailList.add(detailEntity);

            // An empty multi-org collection leaves just the single-org detail.
            for (DynamicObject orgDy : multiOrgs) {
                DynamicObject addOrgDy = buildDetailEntity(dynamicObject, orgDy);
                String multiFieldName = "merge".equals(prefixValue) ? "beforemergeorgid" : "aftersplitorgid";
                addOrgDy.set(multiFieldName, orgDy.getLong("id"));
                // 关联合并后/拆分前的组织
                addOrgDy.set(singleFieldName, singleOrgDy.getLong("id"));
                multiDetailList.add(addOrgDy);
            }
            // 重置序号
            EntryImportHandler.resetSequence(multiDetailList);
            // Each imported row gets its own option instance, which executeOperate fills in.
            OperateOption detailSaveOption = OperateOption.create();
            // The prefix doubles as the operation key, so merge or split runs on
            // homs_batchorgentity, not validate-only, since onlyvalidate is passed as false.
            OperationResult operationResult = executeOperate(detailSaveOption, prefixValue, multiDetailList.toArray(new DynamicObject[0]),
                "homs_batchorgentity", Boolean.FALSE);
            // A null result counts as success; otherwise every validation message is recorded
            // under the imported row's primary key.
            if (operationResult != null && operationResult.isSuccess() == false) {
                operationResult.getValidateResult().getValidateErrors()
                    .forEach(validateResult -> validateResult.getAllErrorInfo()
                        .forEach(operateErrorInfo -> this.addOperateErrorInfo(dynamicObject.getPkValue(), operateErrorInfo.getMessage())));
                // 如果成功数据为0的话，清空数组
                List<Object> successPkIds = this.getOperationResult().getSuccessPkIds();
                if (successPkIds.size() == 0) {
                    args.setDataEntities(new DynamicObject[0]);
                }
            }
        }
    }

    /**
     * 处理明细的数据
     * 
     * @param dynamicObject
     * @param singleOrgDy
     * @return
     */
    private static DynamicObject buildDetailEntity(DynamicObject dynamicObject, DynamicObject singleOrgDy) {
        // Creates a blank detail entity, fills it from the given org, then overwrites selected
        // fields with values from the imported row.
        final MainEntityType entityType = MetadataServiceHelper.getDataEntityType("homs_batchorgentity");
        DynamicObject detailEntity = (DynamicObject)entityType.createInstance();
        // 设置调整后组织的所有信息值类型
        HRDynamicObjectUtils.copy(singleOrgDy, detailEntity);
        // A freshly generated id makes each detail a separate record rather than reusing the org's
        // own id.
        Long pkValue = ORM.create().genLongId("homs_batchorgentity");
        detailEntity.set("id", pkValue);

        detailEntity.set("changescene", dynamicObject.getDynamicObject("changescene"));
        detailEntity.set("changereason", dynamicObject.getDynamicObject("changereason"));
        detailEntity.set("changedescription", dynamicObject.getString("changedescription"));
        detailEntity.set("changetype", dynamicObject.getDynamicObject("changetype"));
        detailEntity.set("billid", dynamicObject.get("billid"));
        // The returned object replaces the local one, so later sets apply to whatever
        // setSystemDefaultValue gives back.
        detailEntity = EntryImportHandler.setSystemDefaultValue(detailEntity);
        // 集合的数据手动赋值
        // 合并转划类型
        detailEntity.set("mergesplitstatus", "2");
        detailEntity.set("bsed", dynamicObject.get("bsed"));
        detailEntity.set("org", dynamicObject.getDynamicObject("org"));

        // 组织及其父级组织
        detailEntity.set("adminorg", singleOrgDy);
        // adminorg holds the org object itself, while adminorgboid holds its boid.
        detailEntity.set("adminorgboid", singleOrgDy.getLong("boid"));
        // The parent is resolved through getHisDynamicObject from the org's parent boid and the
        // row's bsed date.
        detailEntity.set("parentorg", AdminOrgBatchChgHelper.getHisDynamicObject(singleOrgDy.getLong("parentorg.boid"), dynamicObject.getDate("bsed")));
        return detailEntity;
    }

    /**
     * 获取prefix的值
     * 
     * @return
     */
    protected abstract String getPrefixValue();

    /**
     * Marks the nested call as an import with rights granted and data-permission checks skipped,
     * and sets orgPermEntity to homs_orgbatchchgbill.
     */
    private OperationResult executeOperate(OperateOption option, String operationKey, DynamicObject[] adminOrgs, String entityNumber,
        Boolean onlyValidate) {
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        option.setVariableValue("isimport", Boolean.TRUE.toString());
        // A null flag leaves onlyvalidate unset; the only caller here passes false.
        if (onlyValidate != null) {
            option.setVariableValue("onlyvalidate", onlyValidate.toString());
        }
        // 去掉基础资料的鉴权
        option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        option.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
        option.setVariableValue("orgPermEntity", "homs_orgbatchchgbill");
        try {
            return OperationServiceHelper.executeOperate(operationKey, entityNumber, adminOrgs, option);
        } catch (Exception ex) {
            // The exception is logged and rethrown unchanged, so the caller still sees the
            // failure.
            LOGGER.error("executeOperate  error", ex);
            throw ex;
        }
    }

    /**
     * 添加操作错误信息
     * 
     * @param pkValue
     * @param errorMsg
     */
    private void addOperateErrorInfo(final Object pkValue, final String errorMsg) {
        // Each error is tied to the given key at error level and added to this operation's result.
        final OperateErrorInfo error = new OperateErrorInfo(errorMsg, ErrorLevel.Error, pkValue);
        error.setMessage(errorMsg);
        getOperationResult().addErrorInfo(error);
    }

}
