/*
 * Checks organization-chart styles before save: a style needs at least one card style row, and
 * every card style its rows name must be enabled. Each finding adds its own fatal error.
 */
package kd.hr.homs.opplugin.web.orgchart;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 结构图样式校验器
 */
public class OrgChartStyleCheckValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            boolean hasCardStyle = false;
            for (DynamicObject entry : entries) {
                DynamicObject cardStyle = entry.getDynamicObject("cardstyle");
                if (cardStyle == null) {
                    continue;
                }
                hasCardStyle = true;
                if (!"1".equals(cardStyle.getString("enable"))) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("卡片样式“%s”未启用，请修改。",
                            "OrgChartStyleCheckValidator_1", "odc-homs-opplugin", cardStyle.getString("name")));
                }
            }
            if (!hasCardStyle) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请添加卡片样式。",
                        "OrgChartStyleCheckValidator_0", "odc-homs-opplugin"));
            }
        }
    }
}
