/*
 * Registers OrgChartCardStyleNumberValidator after the HRDataBaseOp parent's validators; that
 * validator acts only when the operate key is enable.
 */
package kd.hr.homs.opplugin.web.orgchart;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 卡片样式启用操作op
 */
public final class OrgChartCardStyleEnableOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new OrgChartCardStyleNumberValidator());
    }
}
