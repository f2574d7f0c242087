/*
 * Stand-in for the admin-organisation service's property reader.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class PropertyGetUtils {

    private PropertyGetUtils() {
    }

    /** The id of a reference ("parentorg" or "parentorg.id"), 0 when empty. */
    public static Long getDyBdPropId(DynamicObject dy, String property) {
        return dy.getLong(property.endsWith(".id") ? property : property + ".id");
    }
}
