/*
 * Rejects a merge row whose target organization is also listed among the organizations to be
 * merged. Each such match adds one message that names the target.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

public class OrgMergeSelfValidator extends AbstractHRBizRuleBaseValidator {
    private final String default_msg = ResManager.loadKDString("不允许将组织“%1$s”合并为组织" +
            "本身，请修改。", "OrgMergeSelfValidator_0", "odc-homs-opplugin");

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject mergeDy = entity.getDataEntity();
            DynamicObjectCollection toBeMergeOrgDys = mergeDy.getDynamicObjectCollection("tobemergeorg");
            DynamicObject targetOrgDy = mergeDy.getDynamicObject("targetorg");
            // A row without a target is skipped, and an empty list of organizations to merge adds
            // nothing.
            if ( targetOrgDy != null ) {
                long targetOrgId = targetOrgDy.getLong("id");
                String name = targetOrgDy.getString("name");
                for ( DynamicObject toBeMergeOrgDy : toBeMergeOrgDys ) {
                    // Compares the target's id with the organization id referenced by each
                    // multi-value entry's fbasedataid. If the target is listed twice, the message
                    // is added twice.
                    long orgId = toBeMergeOrgDy.getLong("fbasedataid.id");
                    if ( targetOrgId == orgId) {
                        // Formats with Locale.ROOT, so the result does not depend on the server's
                        // default locale.
                        String msg = String.format(Locale.ROOT, default_msg, name);
                        this.addErrorMessage(entity, msg);
                    }
                }
            }
        }
    }
}
