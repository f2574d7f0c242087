/*
 * Stand-in for the admin-organisation service's permission helper: the HR organisations a user
 * may act on, from the host's permission service.
 */
package kd.hr.haos.business.util;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class OrgPermHelper {

    private OrgPermHelper() {
    }

    public static HasPermOrgResult getHRPermOrg(long userId, String appId, String entityNum, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
    }
}
