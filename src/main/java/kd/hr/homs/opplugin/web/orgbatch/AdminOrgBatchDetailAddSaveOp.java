/*
 * Save operation for a newly added node, which also adds OrgAddSaveValidator, but only when the
 * caller asks for a validate-only run.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.homs.opplugin.web.orgbatch.validator.OrgAddSaveValidator;

/**
 * 新增节点保存
 * 
 */
public final class AdminOrgBatchDetailAddSaveOp extends AdminorgBatchDetailSaveOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        OperateOption option = this.getOption();
        // A missing variable falls back to "false", and the match is exact and case-sensitive, so
        // "TRUE" leaves the validator out.
        String onlyValidate = option.getVariableValue("onlyvalidate", Boolean.FALSE.toString());
        if ("true".equals(onlyValidate)) {
            e.addValidator(new OrgAddSaveValidator());
        }
    }

    @Override
    protected String getOperationKey() {
        return "save";
    }

}
