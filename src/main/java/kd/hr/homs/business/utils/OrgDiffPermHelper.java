/*
 * The administrative organisations the current user may manage in the difference pool, from the
 * host's permission service.
 */
package kd.hr.homs.business.utils;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class OrgDiffPermHelper {

    private OrgDiffPermHelper() {
    }

    /** The user's grants to modify admin organisations (app haos, entity haos_adminorgdetail). */
    public static HasPermOrgResult getHasPermOrg() {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "haos",
                "haos_adminorgdetail", "47150e89000000ac");
    }
}
