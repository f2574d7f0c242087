/*
 * Stand-in for the host's permission service, on the permission grants (bos_permgrant).
 */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** Whether a grant gives the user the permission item on the entity of the app. */
    public static boolean checkPermission(long userId, String appId, String entityName, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId)
                .and("entity", "=", entityName).and("permitem", "=", permItemId);
        return new HRBaseServiceHelper("bos_permgrant").isExists(filter);
    }
}
