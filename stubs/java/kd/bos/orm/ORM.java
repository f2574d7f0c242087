/*
 * Stand-in for the host's object-relational mapping: stores the rows of an entity in the H2 table
 * its metadata names (entities may share a table, each writing its own columns), entries in
 * their own tables (fentryid, fid of the parent row, fseq), multi-value references as a JSON list
 * of ids and multi-language text as JSON. Rows are read whole and filtered by QFilter in memory.
 */
package kd.bos.orm;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class ORM {

    private static final Set<String> READY_TYPES = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        DB.execute("create sequence if not exists homs_id_seq start with 1000001");
        return ((Number) DB.query("select next value for homs_id_seq as id").get(0).get("id")).longValue();
    }

    /** The stored row of the entity with that id, or null. */
    public DynamicObject loadReference(String entityName, long id) {
        List<DynamicObject> rows = load(MetadataServiceHelper.getDataEntityType(entityName),
                new QFilter[] {new QFilter("id", "=", id)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The stored rows of the entity that every filter accepts. */
    public List<DynamicObject> load(DynamicObjectType type, QFilter[] filters) {
        ensureTables(type);
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> record : DB.query("select * from " + type.getTable() + " order by fid")) {
            rows.add(toObject(type, record));
        }
        loadEntries(type, rows, "fid");
        return rows.stream().filter(row -> filters == null || Arrays.stream(filters)
                .allMatch(filter -> filter == null || filter.test(row))).collect(Collectors.toList());
    }

    private void loadEntries(DynamicObjectType type, List<DynamicObject> rows, String parentKey) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (!"entry".equals(property.getKind()) || rows.isEmpty()) {
                continue;
            }
            DynamicObjectType entryType = property.getItemType();
            Map<Long, DynamicObject> parents = new LinkedHashMap<>();
            rows.forEach(row -> parents.put(row.getLong("id"), row));
            for (Map<String, Object> record : DB.query("select * from " + entryType.getTable() + " order by fid, fseq")) {
                DynamicObject parent = parents.get(((Number) record.get("fid")).longValue());
                if (parent != null) {
                    parent.getDynamicObjectCollection(property.getName()).add(toObject(entryType, record));
                }
            }
        }
    }

    private DynamicObject toObject(DynamicObjectType type, Map<String, Object> record) {
        DynamicObject row = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property.getColumn() == null) {
                continue;
            }
            Object value = record.get(property.getColumn());
            if ("mulilang".equals(property.getKind()) && value != null) {
                value = JSON.parseObject((String) value);
            } else if ("mulbasedata".equals(property.getKind())) {
                DynamicObjectCollection refs = row.getDynamicObjectCollection(property.getName());
                if (value != null) {
                    JSON.parseArray((String) value, Long.class).forEach(id -> refs.addNew().set("fbasedataid", id));
                }
                continue;
            }
            row.set(property.getName(), value);
        }
        return row;
    }

    /** Gives every new row (id 0) and its entry rows an id. */
    public void assignIds(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", genLongId(row.getDataEntityType().getName()));
        }
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if ("entry".equals(((DynamicProperty) p).getKind())) {
                row.getDynamicObjectCollection(p.getName()).forEach(this::assignIds);
            }
        }
    }

    /** Writes the rows, inserting or updating by id; entries are rewritten. */
    public void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            assignIds(row);
            ensureTables(row.getDataEntityType());
            write(row, row.getDataEntityType().getTable(), "fid", null, 0);
        }
    }

    private void write(DynamicObject row, String table, String key, Long parentId, int seq) {
        DynamicObjectType type = row.getDataEntityType();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            columns.add("fid");
            values.add(parentId);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property.getColumn() == null) {
                continue;
            }
            columns.add(property.getColumn());
            values.add("seq".equals(property.getName()) && parentId != null ? Integer.valueOf(seq) : toColumn(row, property));
        }
        StringJoiner marks = new StringJoiner(",");
        columns.forEach(c -> marks.add("?"));
        DB.execute("merge into " + table + " (" + String.join(",", columns) + ") key (" + key + ") values (" + marks + ")",
                values.toArray());
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if ("entry".equals(property.getKind())) {
                String entryTable = property.getItemType().getTable();
                DB.execute("delete from " + entryTable + " where fid = ?", row.getLong("id"));
                DynamicObjectCollection entries = row.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < entries.size(); i++) {
                    write(entries.get(i), entryTable, "fentryid", row.getLong("id"), i + 1);
                }
            }
        }
    }

    private Object toColumn(DynamicObject row, DynamicProperty property) {
        String name = property.getName();
        switch (property.getKind()) {
            case "basedata":
                long id = row.getLong(name + "_id");
                return id == 0L ? null : id;
            case "mulilang":
                Object text = row.get(name);
                return text == null ? null : JSON.toJSONString(text);
            case "mulbasedata":
                return JSON.toJSONString(row.getDynamicObjectCollection(name).stream()
                        .map(ref -> ref.getLong("fbasedataid_id")).collect(Collectors.toList()));
            case "date":
                Date date = row.getDate(name);
                return date == null ? null : new Timestamp(date.getTime());
            default:
                return row.get(name);
        }
    }

    /** Removes the rows with these ids and their entry rows. */
    public void delete(DynamicObjectType type, List<Object> ids) {
        ensureTables(type);
        for (Object id : ids) {
            for (IDataEntityProperty p : type.getProperties()) {
                if ("entry".equals(((DynamicProperty) p).getKind())) {
                    DB.execute("delete from " + ((DynamicProperty) p).getItemType().getTable() + " where fid = ?", id);
                }
            }
            DB.execute("delete from " + type.getTable() + " where fid = ?", id);
        }
    }

    /** Creates the tables of every entity, as a deployed database has them. */
    public void ensureSchema() {
        MetadataServiceHelper.getAllEntityNames().forEach(name -> ensureTables(MetadataServiceHelper.getDataEntityType(name)));
    }

    private void ensureTables(DynamicObjectType type) {
        if (READY_TYPES.contains(type.getName())) {
            return;
        }
        ensureTable(type, type.getTable(), "fid");
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if ("entry".equals(property.getKind())) {
                ensureTable(property.getItemType(), property.getItemType().getTable(), "fentryid");
                DB.execute("alter table " + property.getItemType().getTable() + " add column if not exists fid bigint");
            }
        }
        READY_TYPES.add(type.getName());
    }

    private void ensureTable(DynamicObjectType type, String table, String key) {
        DB.execute("create table if not exists " + table + " (" + key + " bigint primary key)");
        Set<String> done = new HashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property.getColumn() != null && done.add(property.getColumn())) {
                DB.execute("alter table " + table + " add column if not exists " + property.getColumn() + " " + sqlType(property));
            }
        }
    }

    private static String sqlType(DynamicProperty property) {
        switch (property.getKind()) {
            case "long":
            case "basedata":
                return "bigint";
            case "int":
                return "int";
            case "decimal":
                return "decimal(23,10)";
            case "boolean":
                return "boolean";
            case "date":
                return "timestamp";
            default:
                return "varchar";
        }
    }

}
