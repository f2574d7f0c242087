/*
 * Stand-in for the HR base platform's data service of one entity: queries, loads, saves, deletes and
 * updates its stored rows through the stand-in ORM. Rows are always read whole, so the field
 * lists only document what the caller reads.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private MainEntityType type() {
        return MetadataServiceHelper.getDataEntityType(entityName);
    }

    private DynamicObject[] find(QFilter[] filters) {
        return ORM.create().load(type(), filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return find(filters);
    }

    /** Rows sorted by one field, "field" or "field asc", ascending with nulls first. */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        // Only the first word of orderBy is used, so a trailing "desc" is ignored and the rows
        // still come ascending, unlike the platform's order-by, which sorts them descending.
        String field = orderBy.trim().split("\\s+")[0];
        List<DynamicObject> rows = ORM.create().load(type(), filters);
        rows.sort(Comparator.comparing(row -> (Comparable) row.get(field), Comparator.nullsFirst(Comparator.naturalOrder())));
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = find(filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return find(filters);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter filter) {
        return queryOne(fields, new QFilter[] {filter});
    }

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return find(filters);
    }

    public DynamicObject[] load(QFilter[] filters) {
        return find(filters);
    }

    public DynamicObject loadOne(String fields, Object pk) {
        return queryOne(fields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return find(filters);
    }

    public boolean isExists(QFilter filter) {
        return find(new QFilter[] {filter}).length > 0;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(type());
    }

    public Object[] save(DynamicObject[] rows) {
        ORM.create().save(rows);
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = rows[i].getPkValue();
        }
        return ids;
    }

    public void updateDatas(DynamicObject[] rows) {
        ORM.create().save(rows);
    }

    public void delete(Object[] ids) {
        ORM.create().delete(type(), java.util.Arrays.asList(ids));
    }
}
