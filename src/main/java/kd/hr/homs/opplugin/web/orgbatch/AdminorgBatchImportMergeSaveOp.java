/*
 * Merge flavour of the imported merge/split save, adding same-org and unique-org checks and
 * setting the prefix to merge.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.homs.opplugin.web.orgbatch.validator.AdminOrgBatchDetailMergeAndSplitSameOrgValidator;
import kd.hr.homs.opplugin.web.orgbatch.validator.AdminOrgBatchDetailMergeAndSplitUniqueOrgValidator;

/**
 * 合并转划信息保存
 * 
 */
public final class AdminorgBatchImportMergeSaveOp extends AdminorgBatchImportMergeAndSplitSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AdminOrgBatchDetailMergeAndSplitSameOrgValidator());
        args.addValidator(new AdminOrgBatchDetailMergeAndSplitUniqueOrgValidator());
    }

    @Override
    protected String getPrefixValue() {
        // Selects the merge field names and also serves as the nested operation key.
        return "merge";
    }

}
