/*
 * Checks, without saving anything, whether every organisation listed on a batch change bill could
 * be disabled. For each bill it collects the entry orgs and loads their current records. It stamps
 * them with the effective date from the shared cache model and with the entry's change scene, then
 * runs a validate-only disableorg operation on them. Any errors that operation reports are copied
 * back onto the bill, so the bill fails validation with the same messages.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.homs.business.domain.batchbill.models.OrgBatchCheckCacheModel;
import kd.hr.homs.business.domain.batchbill.repository.AdminOrgBatchChgHelper;

/**
 * 组织弹窗状态转移校验
 *
 */
public class AdminOrgBillPopUpDisableValidator extends AbstractValidator {

    /**
     * Supplies the effective date applied to every loaded org; the same model serves all bills in
     * one run.
     */
    private final OrgBatchCheckCacheModel cacheModel;

    public AdminOrgBillPopUpDisableValidator(final OrgBatchCheckCacheModel cacheModel) {
        this.cacheModel = cacheModel;
    }

    @Override
    public void validate() {
        final ExtendedDataEntity[] entities = getDataEntities();
        for (final ExtendedDataEntity extendedDataEntity : entities) {
            final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            final DynamicObjectCollection checkOrgColl = dataEntity.getDynamicObjectCollection("entryentity");
            // A bill with no entries fails at once and is not checked further.
            if (checkOrgColl.isEmpty()) {
                final String message =
                    ResManager.loadKDString("没有“组织调整”的数据，请调整后再操作“提交”。", "OrgBatchBillSaveAndSubmitValidator_01", "odc-homs-opplugin");
                addErrorMessage(extendedDataEntity, message);
                continue;
            }
            final List<DynamicObject> orgList = Lists.newArrayListWithExpectedSize(checkOrgColl.size());
            // A fresh option carries over only the two validator keys from this operation's
            // option, defaulting each to an empty string.
            final OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("OP_VALIDATOR_BILL_ORG_DISABLE_KEY",
                getOption().getVariableValue("OP_VALIDATOR_BILL_ORG_DISABLE_KEY", ""));
            operateOption.setVariableValue("OP_VALIDATOR_BILL_ORG_ALL_CHANGE_ORG_KEY",
                getOption().getVariableValue("OP_VALIDATOR_BILL_ORG_ALL_CHANGE_ORG_KEY", ""));
            // A set, so an org listed on several entries is loaded only once.
            final Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(checkOrgColl.size());
            final Date effectDate = this.cacheModel.getEffectDate();
            for (final DynamicObject checkOrg : checkOrgColl) {
                final long adminOrgId = checkOrg.getLong("adminorg.id");
                adminOrgIds.add(adminOrgId);
            }
            final DynamicObject[] adminOrgDys = OrgRepository.getInstance().loadByPks(adminOrgIds);
            final Map<Long, DynamicObject> adminOrgIdToDyMap =
                Arrays.stream(adminOrgDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
            for (final DynamicObject checkOrg : checkOrgColl) {
                final long adminOrgId = checkOrg.getLong("adminorg.id");
                final DynamicObject adminOrgDy = adminOrgIdToDyMap.get(adminOrgId);
                // Entries whose org could not be loaded are skipped without an error.
                if (adminOrgDy == null) {
                    continue;
                }
                // These values are set on the loaded objects for the check; nothing here saves
                // them.
                adminOrgDy.set("bsed", effectDate);
                adminOrgDy.set("changescene", checkOrg.get("changescene"));
                orgList.add(adminOrgDy);
            }
            // If no entry org was found, the bill passes without any check.
            if (orgList.isEmpty()) {
                continue;
            }
            final OperationResult operationResult = AdminOrgBatchChgHelper.executeOperateOnlyValidate(
                "disableorg", orgList.toArray(new DynamicObject[0]), operateOption);
            // A null result is treated the same as success.
            if (null == operationResult || operationResult.isSuccess()) {
                continue;
            }
            // Every message of every validate error is attached to this bill; for example, two
            // failing orgs give the bill two errors.
            for (final ValidateResult validateError : operationResult.getValidateResult().getValidateErrors()) {
                for (final OperateErrorInfo operateErrorInfo : validateError.getAllErrorInfo()) {
                    addErrorMessage(extendedDataEntity, operateErrorInfo.getMessage());
                }
            }
        }
    }
}
