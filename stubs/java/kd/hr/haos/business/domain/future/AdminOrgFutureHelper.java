/*
 * Stand-in for the admin-organisation service's future versions: version rows whose bsed lies
 * after today.
 */
package kd.hr.haos.business.domain.future;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class AdminOrgFutureHelper {

    private AdminOrgFutureHelper() {
    }

    /** Organisation boid -> its earliest future version, for the organisations that have one. */
    public static Map<Long, DynamicObject> queryExistFutureVersionBoByBoIdList(Collection<Long> boIds) {
        Date now = new Date();
        Map<Long, DynamicObject> futures = new HashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("haos_adminorgdetail").query("boid,bsed,name,enable",
                new QFilter[] {new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=", "0")}, "bsed")) {
            if (row.getDate("bsed") != null && row.getDate("bsed").after(now)) {
                futures.putIfAbsent(row.getLong("boid"), row);
            }
        }
        return futures;
    }
}
