/*
 * Appends OrgChartCardStyleDisableValidator after the HRBaseDataOp parent's validators, so
 * reference and preset checks run before this operation proceeds.
 */
package kd.hr.homs.opplugin.web.orgchart;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;

/**
 * 结构图卡片样式删除op
 */
public final class OrgChartCardStyleDeleteOp extends HRBaseDataOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new OrgChartCardStyleDisableValidator());
    }
}
