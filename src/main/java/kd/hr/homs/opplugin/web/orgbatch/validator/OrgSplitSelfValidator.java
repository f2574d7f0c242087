/*
 * Reports an error for each split_target_org row whose organisation id equals the id of
 * to_split_org, and uses the name of to_split_org in the message.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

/**
 * 不允许将组织拆分为组织本身
 *
 */
public class OrgSplitSelfValidator extends AbstractHRBizRuleBaseValidator {

    private final String default_msg = ResManager.loadKDString("不允许将组织“%1$s”拆分为组织本身，请修改。", "OrgSplitSelfValidator_0", "odc-homs-opplugin");

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject splitDy = entity.getDataEntity();
            // 拆分目标组织
            DynamicObjectCollection splitTargetOrgDys = splitDy.getDynamicObjectCollection("split_target_org");
            // 待拆分组织
            DynamicObject targetOrgDy = splitDy.getDynamicObject("to_split_org");
            // When to_split_org is empty, the entity is not checked at all.
            if (targetOrgDy != null) {
                long targetOrgId = targetOrgDy.getLong("id");
                String name = targetOrgDy.getString("name");
                for (DynamicObject splitTargetOrgDy : splitTargetOrgDys) {
                    // Each row's fbasedataid.id is compared with the id of to_split_org, so a
                    // match occurs only when both point to the same record; every matching row,
                    // duplicates included, adds its own error.
                    long orgId = splitTargetOrgDy.getLong("fbasedataid.id");
                    // 拆分目标为组织本身时报错
                    if (targetOrgId == orgId) {
                        String msg = String.format(Locale.ROOT, default_msg, name);
                        this.addErrorMessage(entity, msg);
                    }
                }
            }
        }
    }

}
