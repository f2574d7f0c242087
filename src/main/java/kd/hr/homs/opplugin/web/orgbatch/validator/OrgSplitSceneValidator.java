/*
 * Sets up the inherited scene check to require a scene of the split change type, and gives
 * split_scene_error as its message.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgSceneValidator;

public class OrgSplitSceneValidator extends AdminOrgSceneValidator {

    private final String split_scene_error = ResManager.loadKDString("需填写变动类型为“拆分组织”的变动场景，请修改。", "OrgMergeSceneValidator_0", "hrmp-haos-opplugin");

    @Override
    protected Set<Long> getCheckTypeIds() {
        // Each call builds a new set that holds only the split type id.
        return Sets.newHashSet(AdminOrgDetailConstants.CHANGE_TYPE_SPLIT);
    }

    @Override
    protected String getTypeSceneError() {
        return split_scene_error;
    }
}
