/*
 * Stand-in for the host's dynamic entity type: name, table and properties of an entity or of one
 * of its entries.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final String table;
    private final ILocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String table, String displayName) {
        this.name = name;
        this.table = table;
        this.displayName = OrmLocaleValue.of(displayName == null ? name : displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    @Override
    public ILocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds a property, replacing one of the same name. */
    public void addProperty(DynamicProperty property) {
        DynamicProperty old = getProperty(property.getName());
        if (old != null) {
            properties.set(old.getOrdinal(), property);
            property.setOrdinal(old.getOrdinal());
        } else {
            property.setOrdinal(properties.size());
            properties.add(property);
        }
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** A new, empty row of this type. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }
}
