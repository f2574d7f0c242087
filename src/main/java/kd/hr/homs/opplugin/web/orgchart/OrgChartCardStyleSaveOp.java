/*
 * Appends an OrgChartCardStyleValidator after the validators registered by the HRBaseDataOp parent
 * for this operation.
 */
package kd.hr.homs.opplugin.web.orgchart;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;

/**
 * 结构图卡片样式保存操作op
 */
public final class OrgChartCardStyleSaveOp extends HRBaseDataOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new OrgChartCardStyleValidator());
    }
}
