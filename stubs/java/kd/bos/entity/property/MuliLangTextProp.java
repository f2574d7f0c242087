/*
 * Stand-in for the host's multi-language text property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {

    public MuliLangTextProp(String name, String column, Object defaultValue, String displayName) {
        super(name, "mulilang", column, null, defaultValue, displayName);
    }
}
