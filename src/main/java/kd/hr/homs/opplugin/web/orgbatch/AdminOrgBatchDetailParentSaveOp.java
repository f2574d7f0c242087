/*
 * Save operation for a changed parent organisation, adding OrgParentSaveValidator after the shared
 * name, number and import validators.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.homs.opplugin.web.orgbatch.validator.OrgParentSaveValidator;

/**
 * 更改父级组织保存
 * 
 */
public final class AdminOrgBatchDetailParentSaveOp extends AdminorgBatchDetailSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OrgParentSaveValidator());
    }

    @Override
    protected String getOperationKey() {
        // Shares confirmchange with the info-change save; the two differ only in their validator.
        return "confirmchange";
    }

}
