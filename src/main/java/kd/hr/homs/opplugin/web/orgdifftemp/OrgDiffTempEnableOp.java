/*
 * Enables organization difference temp records by saving matching administrative organizations
 * through the organization save operation, then writing the outcome back to the temp records.
 * beginOperationTransaction loads the temp records and lets SynPlatform2HrHelper group the
 * organizations by parent relationship and fill a shared parameter map. It then saves each group
 * and collects validation errors by primary key. Records whose save failed are dropped from the id
 * set and keep the error text, and updateTmp receives only the remaining ids.
 */
package kd.hr.homs.opplugin.web.orgdifftemp;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgDetailHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.domain.orgdifftemp.service.SynPlatform2HrHelper;
import kd.hr.homs.opplugin.web.orgdifftemp.validate.OrgDiffTempEnableValidator;
import kd.hr.homs.opplugin.web.orgdifftemp.validate.OrgDiffTempEnableXKValidator;

public final class OrgDiffTempEnableOp extends HRCoreBaseBillOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new OrgDiffTempEnableValidator());
        args.addValidator(new OrgDiffTempEnableXKValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded onto the data entities before the operation runs, so the
        // validators and the transaction code can read them.
        e.getFieldKeys().addAll(Arrays.asList("enable","establishmentdate","adminorgtype","parentorg","tobedisableflag","tobedisabledate","org","bsed"));
    }

    /**
     * 事务开启前
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        // The operation is flagged as cancelled before any work is done, and the records are
        // changed only through the helper calls that follow.
        args.setCancelOperation(true);
        DynamicObject[] dataEntities = args.getDataEntities();

        // 获取需要启用组织临时表id
        Set<Long> idSet = Arrays.stream(dataEntities)
                .map(dyn -> dyn.getLong("id"))
                .collect(Collectors.toSet());
        // 获取组织id对应的组织实体
        DynamicObject[] tOrgDys = SynPlatform2HrHelper.loadTempOrgById(idSet);

        // 构建组织上级关系并分组，相同父级关系的进行一次 组织插入
        Map<String, String> paramMap = new HashMap<>(16);

        List<List<DynamicObject>> orgDysList = SynPlatform2HrHelper.buildEntityAndInsertAdminOrg(idSet, tOrgDys, paramMap);

        // 获取调用 组织创建 plugin错误信息
        Map<Long, String> pkErrorMap = Maps.newHashMapWithExpectedSize(idSet.size());

        // 排除 管理根组织
        long rootOrgId = OrgServiceUtil.getAdminRootOrgId();
        for (List<DynamicObject> orgDys : orgDysList) {
            // The administrative root organization is removed from each group before saving, so it
            // is never passed to the save operation.
            orgDys.removeIf(dy -> dy.getLong("id") == rootOrgId);

            OperationResult operationResult = new AdminOrgDetailHelper().executeOperate("save",orgDys.toArray(new DynamicObject[0]),paramMap);
            // 获取错误信息
            pkErrorMap.putAll(opResultHandle(operationResult));
        }
        Arrays.stream(tOrgDys).forEach(tOrgDy -> {
            Long pkId = tOrgDy.getLong("id");
            // A message is found only when the save result's primary key equals the temp record's
            // id, so the matching relies on the saved organizations sharing the temp ids.
            String errorMsg = pkErrorMap.get(pkId);
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                idSet.remove(pkId);
                tOrgDy.set("changedescription", errorMsg);
            } else {
                // Setting the description to null on success means a record that now succeeds
                // carries no error text.
                tOrgDy.set("changedescription", null);
            }
        });

        SynPlatform2HrHelper.updateTmp(idSet,tOrgDys);

    }

    /**
     * 处理调用组织创建校验器错误信息
     * @param operationResult 返回结果
     * @return Map<Long, String> 需要移除的id
     */
    private Map<Long, String> opResultHandle(OperationResult operationResult) {

        Map<Long, String> resultMap = new HashMap<>(16);
        // A null or successful result yields an empty map. For a failed result every error is
        // keyed by its primary key, which must be a Long, and a later message for the same key
        // replaces an earlier one.
        if (!(null != operationResult && !operationResult.isSuccess())) {
            return resultMap;
        }

        // 获取错误信息
        operationResult.getValidateResult().getValidateErrors().forEach(errors ->
                errors.getAllErrorInfo().forEach(errInfo->
                        resultMap.put((Long) errInfo.getPkValue(), errInfo.getMessage())));

        return resultMap;
    }

}
