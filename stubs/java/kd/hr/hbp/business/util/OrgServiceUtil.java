/*
 * Stand-in for the HR base platform's organisation service: the root of the administrative
 * organisations is the current haos_adminorgdetail row without a parent (0 when there is none).
 */
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class OrgServiceUtil {

    private OrgServiceUtil() {
    }

    public static long getAdminRootOrgId() {
        DynamicObject root = new HRBaseServiceHelper("haos_adminorgdetail").queryOne("id", new QFilter[] {
            new QFilter("iscurrentversion", "=", "1"), new QFilter("parentorg_id", "=", 0L)});
        return root == null ? 0L : root.getLong("id");
    }
}
