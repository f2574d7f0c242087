/*
 * Stand-in for the haos repository of organisation rows (haos_adminorgdetail: current rows and
 * versions), through the HR data service.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class OrgRepository {

    private static final OrgRepository INSTANCE = new OrgRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");

    private OrgRepository() {
    }

    public static OrgRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryOrgOriginal(String fields, QFilter[] filters) {
        return helper.queryOriginalArray(fields, filters);
    }

    /** The rows with these ids. */
    public DynamicObject[] loadByPks(Collection<Long> pks) {
        return helper.load(new QFilter("id", "in", pks).toArray());
    }

    public void save(DynamicObject[] orgDys) {
        helper.save(orgDys);
    }
}
