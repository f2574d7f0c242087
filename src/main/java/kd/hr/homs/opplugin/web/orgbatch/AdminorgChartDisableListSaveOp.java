/*
 * Adds the org disable pop-up check when the caller passes a serialized cache model in the
 * cacheModel option variable, and does no transaction work of its own.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.domain.batchbill.models.OrgBatchCheckCacheModel;

/**
 * 组织变更单列表状态状态撤销校验
 * 
 */
public final class AdminorgChartDisableListSaveOp extends HRCoreBaseBillOp {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        final Map<String, String> variables = this.getOption().getVariables();
        final String cacheModelStr = variables.get("cacheModel");
        // With no cacheModel, or an empty one, the disable check is not registered at all.
        if (HRStringUtils.isNotEmpty(cacheModelStr)) {
            final OrgBatchCheckCacheModel cacheModel =
                SerializationUtils.fromJsonString(cacheModelStr, OrgBatchCheckCacheModel.class);
            e.addValidator(new AdminOrgBillPopUpDisableValidator(cacheModel));
        }
    }

    /**
     * Overridden empty without calling super, so the parent's begin-transaction step does not run.
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
    }

}
