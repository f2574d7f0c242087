/*
 * Stand-in for the host's data entity: the values of one row, typed by its entity's metadata.
 * get reads dotted paths (carddimension.id, parentorg.boid); name_id reads and sets a reference's
 * id; a reference stored by id is loaded when first read; entries and multi-value references are
 * DynamicObjectCollections; multi-language text is an OrmLocaleValue, read in the current
 * language by getString. A number is kept as it is given (an id set as an int stays an Integer).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<Long, DynamicObject> loadedRefs = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        Object id = get("id");
        return id == null ? 0L : id;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            property(head);
            Object raw = values.get(head);
            if ("id".equals(rest) && raw instanceof Long) {
                return raw;
            }
            Object value = get(head);
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).get(rest);
            }
            return null;
        }
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            Object raw = values.get(name.substring(0, name.length() - 3));
            if (raw instanceof DynamicObject) {
                return ((DynamicObject) raw).getPkValue();
            }
            return raw == null ? 0L : raw;
        }
        DynamicProperty prop = property(name);
        Object value = values.get(name);
        if (value instanceof Long && "basedata".equals(prop.getKind())) {
            return loadedRefs.computeIfAbsent((Long) value, id -> ORM.create().loadReference(prop.getRefEntity(), id));
        }
        if (value == null && prop.isCollection()) {
            value = new DynamicObjectCollection(prop.getItemType());
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")) {
            property = property(name.substring(0, name.length() - 3));
            name = property.getName();
            value = toLong(value);
        } else {
            property = property(name);
        }
        values.put(name, convert(property, value));
    }

    private Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        switch (property.getKind()) {
            case "text":
                return value instanceof OrmLocaleValue ? ((OrmLocaleValue) value).getLocaleValue() : String.valueOf(value);
            case "long":
                return value instanceof Number ? value : toLong(value);
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "decimal":
                return new BigDecimal(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equals(value.toString());
            case "mulilang":
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                if (value instanceof Map) {
                    OrmLocaleValue locale = new OrmLocaleValue();
                    ((Map<?, ?>) value).forEach((k, v) -> locale.put(k.toString(), v == null ? null : v.toString()));
                    return locale;
                }
                return OrmLocaleValue.of(value.toString());
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = toLong(value);
                return id == 0L ? null : id;
            case "mulbasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.addNew().set("fbasedataid", row.get("fbasedataid"));
                }
                return rows;
            default:
                return value;
        }
    }

    private static Long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return property;
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null) {
            value = new OrmLocaleValue();
            values.put(name, value);
        }
        return (ILocaleString) value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
