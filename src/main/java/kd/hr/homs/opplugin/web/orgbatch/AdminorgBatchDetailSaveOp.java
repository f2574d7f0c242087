/*
 * Shared base for the batch-detail save flavours. Each flavour gets the name, number and import
 * validators after the inherited ones, and names its operation key through getOperationKey.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.Map;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.orgbatch.validator.AdminOrgBatchDetailImportValidator;
import kd.hr.homs.opplugin.web.orgbatch.validator.AdminOrgBatchDetailNameValidator;
import kd.hr.homs.opplugin.web.orgbatch.validator.AdminOrgBatchDetailNumberValidator;

/**
 * 抽象保存基类
 * 
 */
public abstract class AdminorgBatchDetailSaveOp extends HRCoreBaseBillOp {

    /**
     * Subclasses call this first, so these three always come before their own validator.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AdminOrgBatchDetailNameValidator());
        e.addValidator(new AdminOrgBatchDetailNumberValidator());
        e.addValidator(new AdminOrgBatchDetailImportValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        Map<String, String> variables = this.getOption().getVariables();
        if(Boolean.parseBoolean(variables.get("isimport"))){
        }

    }

    /**
     * The shown subclasses return save, disableorg and confirmchange.
     */
    protected abstract String getOperationKey();

}
