/*
 * Save operation for organization-chart styles that keeps the inherited validators and adds
 * OrgChartStyleCheckValidator after them.
 */
package kd.hr.homs.opplugin.web.orgchart;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;

public final class OrgChartStyleSaveOp extends HRBaseDataOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new OrgChartStyleCheckValidator());
    }
}
