/*
 * Stand-in for a property of the host's entity metadata: its kind (text, long, int, decimal,
 * boolean, date, mulilang, basedata, mulbasedata, entry), its column, the entity a reference
 * names, the row type of an entry or multi-value reference, and its default value.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final String column;
    private final String refEntity;
    private final Object defaultValue;
    private final ILocaleString displayName;
    private DynamicObjectType itemType;
    private int ordinal;

    public DynamicProperty(String name, String kind, String column, String refEntity, Object defaultValue,
                           String displayName) {
        this.name = name;
        this.kind = kind;
        this.column = column;
        this.refEntity = refEntity;
        this.defaultValue = defaultValue;
        this.displayName = OrmLocaleValue.of(displayName == null ? name : displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public ILocaleString getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    /** The column in the entity's table, or null for an entry. */
    public String getColumn() {
        return column;
    }

    /** The entity a reference or multi-value reference names. */
    public String getRefEntity() {
        return refEntity;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The row type of an entry or of a multi-value reference. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }
}
