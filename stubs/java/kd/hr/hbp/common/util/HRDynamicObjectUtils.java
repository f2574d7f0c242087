/*
 * Stand-in for the HR base platform's data entity helper.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /** Copies every value of the source whose property the target has too (entries left out). */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            DynamicProperty to = target.getDataEntityType().getProperty(p.getName());
            if (to != null && !"entry".equals(to.getKind()) && to.getKind().equals(((DynamicProperty) p).getKind())) {
                target.set(p.getName(), source.get(p.getName()));
            }
        }
    }
}
