/*
 * Save operation for changed organisation details, adding OrgInfoSaveValidator after the shared
 * name, number and import validators.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.homs.opplugin.web.orgbatch.validator.OrgInfoSaveValidator;

/**
 * 更改组织信息保存
 * 
 */
public final class AdminOrgBatchDetailInfoSaveOp extends AdminorgBatchDetailSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OrgInfoSaveValidator());
    }

    @Override
    protected String getOperationKey() {
        // Same key as the parent-change save; only the added validator tells them apart.
        return "confirmchange";
    }

}
