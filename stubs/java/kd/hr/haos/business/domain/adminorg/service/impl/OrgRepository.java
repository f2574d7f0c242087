/*
 * Stand-in for the admin-organisation service's repository of organisation rows
 * (haos_adminorgdetail): current rows (id = boid) and version rows.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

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

    public DynamicObject genEmptyDy() {
        return helper.generateEmptyDynamicObject();
    }

    /** The rows with these ids. */
    public DynamicObject[] loadByPks(Collection<Long> ids) {
        return helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The rows with these ids (an organisation's current row has its boid as id). */
    public DynamicObject[] loadByIds(List<Long> ids) {
        return loadByPks(ids);
    }

    /** The current rows of these organisations. */
    public DynamicObject[] loadCurrentVersionOrgDys(Collection<Long> boIds) {
        return helper.loadDynamicObjectArray(new QFilter[] {new QFilter("boid", "in", boIds),
                new QFilter("iscurrentversion", "=", "1")});
    }

    public DynamicObject loadCurrentVersionOrgDy(long boId) {
        DynamicObject[] rows = loadCurrentVersionOrgDys(Collections.singleton(boId));
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] queryOrgDys(String fields, QFilter... filters) {
        return helper.query(fields, filters);
    }

    public DynamicObject[] queryOrgOriginal(String fields, QFilter[] filters) {
        return helper.queryOriginalArray(fields, filters);
    }

    public void save(DynamicObject[] orgDys) {
        helper.save(orgDys);
    }
}
