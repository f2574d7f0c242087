/*
 * Stand-in for the host's reference (base data) property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String column, String refEntity, Object defaultValue, String displayName) {
        super(name, "basedata", column, refEntity, defaultValue, displayName);
    }
}
