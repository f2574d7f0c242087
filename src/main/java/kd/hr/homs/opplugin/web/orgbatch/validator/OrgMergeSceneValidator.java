/*
 * Narrows the inherited change-scene check to the merge change type only. It supplies the message
 * that asks for a merge change scene when the check fails.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgSceneValidator;

public class OrgMergeSceneValidator extends AdminOrgSceneValidator {

    private final String merge_scene_error = ResManager.loadKDString("需填写变动类型为“合并组织”的变动场景，请修改。",
            "OrgMergeSceneValidator_0", "hrmp-haos-opplugin");

    @Override
    protected Set<Long> getCheckTypeIds() {
        // A single-element set, so no other change type is checked by this subclass.
        return Sets.newHashSet(AdminOrgDetailConstants.CHANGE_TYPE_MERGE);
    }

    @Override
    protected String getTypeSceneError() {
        return merge_scene_error;
    }
}
