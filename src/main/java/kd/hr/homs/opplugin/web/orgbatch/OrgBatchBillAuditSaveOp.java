/*
 * Temporarily saves a batch-change bill: it registers the bill save validator, then hands the bill
 * to the shared save helper inside the transaction.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.domain.orgbatch.service.impl.OrgBatchBillSaveHelper;
import kd.hr.homs.opplugin.web.orgbatch.validator.AdminOrgBillSaveValidator;

/**
 * description:批量变更单暂存操作
 */
public final class OrgBatchBillAuditSaveOp extends HRCoreBaseBillOp {

    private static final Log logger = LogFactory.getLog(OrgBatchBillAuditSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        AdminOrgBillSaveValidator validator = new AdminOrgBillSaveValidator();
        e.addValidator(validator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first data entity is passed to the helper; any further entities in the same
        // call are not saved here.
        DynamicObject dataEntity = e.getDataEntities()[0];
        OrgBatchBillSaveHelper.getInstance().orgBatchBillSave(dataEntity);
    }
}
