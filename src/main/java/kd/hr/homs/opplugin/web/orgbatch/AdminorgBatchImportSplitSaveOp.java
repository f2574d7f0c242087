/*
 * Split flavour of the imported merge/split save, adding same-org and unique-org checks and
 * setting the prefix to split.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.homs.opplugin.web.orgbatch.validator.AdminOrgBatchDetailMergeAndSplitSameOrgValidator;
import kd.hr.homs.opplugin.web.orgbatch.validator.AdminOrgBatchDetailMergeAndSplitUniqueOrgValidator;

/**
 * 拆分转划信息保存
 * 
 */
public final class AdminorgBatchImportSplitSaveOp extends AdminorgBatchImportMergeAndSplitSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AdminOrgBatchDetailMergeAndSplitSameOrgValidator());
        args.addValidator(new AdminOrgBatchDetailMergeAndSplitUniqueOrgValidator());
    }

    @Override
    protected String getPrefixValue() {
        // Any value other than merge selects the split field names; split is also the nested
        // operation key.
        return "split";
    }

}
