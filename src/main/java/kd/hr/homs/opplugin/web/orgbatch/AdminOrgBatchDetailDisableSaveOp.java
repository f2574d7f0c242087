/*
 * Save operation for a revoked node: the shared name, number and import validators run, then
 * OrgDisableSaveValidator.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.homs.opplugin.web.orgbatch.validator.OrgDisableSaveValidator;

/**
 * 撤销节点保存
 * 
 */
public final class AdminOrgBatchDetailDisableSaveOp extends AdminorgBatchDetailSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OrgDisableSaveValidator());
    }

    @Override
    protected String getOperationKey() {
        // Reports disableorg as this flavour's operation key.
        return "disableorg";
    }

}
