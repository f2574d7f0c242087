/*
 * Decides whether the workflow of a batch org change bill may be terminated, from the bill's
 * stored status and, for an approved bill, from the effect states of its org log entries. Only the
 * first data entity is used: its id selects the bill and every error is attached to it. For an
 * approved bill with no entry yet in status "1", the pending org versions are passed to
 * future_revoke in validate-only mode, and its errors become this validator's errors.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 用于批量组织维护单据终止流程操作的校验
 */
public class AdminOrgBatchBillBreakupStatusValidator extends AbstractValidator {
    /**
     * Entry effect states whose after-versions are sent to the revoke check.
     */
    private static final List<String> toRevokeEffectStatus = Arrays.asList("0", "2");
    /**
     * Only bills in these states reach the later checks; any other state fails at once.
     */
    private static final List<String> canBreakupBillstatusList = Arrays.asList("B", "D", "C");
    private final String msg =
        ResManager.loadKDString("只能终止单据状态为“已提交”、“审批中”、“审批通过”待生效的数据。", "AdminOrgBatchBillBreakupStatusValidator_0", "odc-homs-opplugin");
    private final String msg_parteffect =
        ResManager.loadKDString("单据已有部分组织生效，无法终止流程。如果您需要撤销组织，可通过“组织快速维护>待生效”进行撤销。",
            "AdminOrgBatchBillBreakupStatusValidator_1", "odc-homs-opplugin");
    private final HRBaseServiceHelper logHelper = new HRBaseServiceHelper("haos_orgchgeffectlog");
    private final HRBaseServiceHelper logEntryHelper = new HRBaseServiceHelper("haos_adminorglogentry");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // An empty batch has no bill to check.
        if (dataEntities.length == 0) {
            return;
        }
        long billId = dataEntities[0].getDataEntity().getLong("id");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Only billstatus is reloaded from the database, so unsaved changes on the form row are
        // not seen.
        DynamicObject bill = hrBaseServiceHelper.loadOne("billstatus", billId);
        String billstatus = bill.getString("billstatus");
        // 非待生效和已提交及审批中状态
        if (!canBreakupBillstatusList.contains(billstatus)) {
            addErrorMessage(dataEntities[0], msg);
        } else if (HRStringUtils.equals(billstatus, "C")) {
            // 审批通过的流程
            // 看是不是全部待生效
            DynamicObject adminorgLog = logHelper.queryOriginalOne("id", new QFilter("refbill", "=", billId));
            // An approved bill with no effect log gets the generic message.
            if (adminorgLog == null) {
                addErrorMessage(dataEntities[0], msg);
                return;
            }
            long logId = adminorgLog.getLong("id");
            QFilter qFilter = new QFilter("pid", "=", logId);
            DynamicObject[] adminOrgLogEntry =
                logEntryHelper.queryOriginalArray("entrydatastatus, entryafterversion", new QFilter[] {qFilter});
            Set<String> effectStatusSet =
                Arrays.stream(adminOrgLogEntry).map(entry -> entry.getString("entrydatastatus")).collect(Collectors.toSet());
            // Worked cases: no entries, or all entries in "1", give the generic message; {"1","0"}
            // gives the partial-effect message; {"0","2"} or {"0"} go on to the revoke check.
            if (effectStatusSet.size() == 0 || (effectStatusSet.size() == 1 && effectStatusSet.contains("1"))) {
                addErrorMessage(dataEntities[0], msg);
            } else if (effectStatusSet.size() > 1 && effectStatusSet.contains("1")) {
                addErrorMessage(dataEntities[0], msg_parteffect);
            } else {
                // 判断是否可以撤销
                // 其他正常操作，尝试后台撤销
                Set<Long> toRevokeVid = Arrays.stream(adminOrgLogEntry).filter(entry -> toRevokeEffectStatus.contains(entry.getString("entrydatastatus")))
                    .map(entry -> entry.getLong("entryafterversion")).collect(Collectors.toSet());
                // 加载组织数据，用于获取组织编码
                HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetailfuture");
                // These future org versions are loaded in full because the revoke operation runs
                // on them and the error messages need their numbers.
                DynamicObject[] toRevokeAdminOrgs = adminOrgHelper.loadDynamicObjectArray(new QFilter[] {
                    new QFilter("id", "in", toRevokeVid)});
                // Keys are string ids so they match the revoke result's pk values, which are
                // turned into strings.
                Map<String, String> idToNumber = Arrays.stream(toRevokeAdminOrgs).collect(
                    Collectors.toMap(adminOrg -> adminOrg.getString("id"), adminOrg -> adminOrg.getString("number")));
                // 尝试撤销
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", Boolean.TRUE.toString());
                option.setVariableValue("onlyvalidate", Boolean.TRUE.toString());
                option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
                option.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
                // Runs as a check only; the option flags switch off the rights and data-permission
                // checks.
                OperationResult revokeOpresult = OperationServiceHelper.executeOperate("future_revoke", "haos_adminorgdetailfuture", toRevokeAdminOrgs, option);
                if (revokeOpresult != null && !revokeOpresult.isSuccess()) {
                    // 撤回操作验证失败
                    List<IOperateInfo> operateInfos = revokeOpresult.getAllErrorOrValidateInfo();
                    // Counts distinct orgs, not messages. Example: two errors on one org give size
                    // 1, so both carry that org's number; errors on two orgs carry no number.
                    Set<String> pkIds =
                        operateInfos.stream().map(operateInfo -> operateInfo.getPkValue().toString()).collect(Collectors.toSet());
                    for (IOperateInfo operateInfo : revokeOpresult.getAllErrorOrValidateInfo()) {
                        String pkId = operateInfo.getPkValue().toString();
                        String number = idToNumber.get(pkId);
                        // 只有一个组织出错时，在消息前添加组织编码
                        String msg = pkIds.size() == 1 ? number + "：" + operateInfo.getMessage() : operateInfo.getMessage();
                        addErrorMessage(dataEntities[0], msg);
                    }
                }
            }
        }
    }
}
