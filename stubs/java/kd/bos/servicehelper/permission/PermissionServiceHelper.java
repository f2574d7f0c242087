/*
 * Stand-in for the host's permission service, on the grants a user enters as data (bos_permgrant:
 * user, app, entity, permitem, adminorg). A grant without adminorg covers every organisation.
 */
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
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

    /** The organisations the user's grants of that permission item on the app's entity cover. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        DynamicObject[] grants = new HRBaseServiceHelper("bos_permgrant").query("adminorg", new QFilter[] {
            new QFilter("user", "=", userId), new QFilter("app", "=", appId),
            new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)});
        List<Long> orgIds = Arrays.stream(grants).map(grant -> grant.getLong("adminorg.id")).collect(Collectors.toList());
        return new HasPermOrgResult(orgIds.contains(0L), orgIds);
    }
}
