/*
 * Compares an edited organisation version with its stored copy and names the properties whose
 * value the revise changes.
 */
package kd.hr.homs.business.domain.orgrevise.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AdminOrgReviseCompareService {

    /**
     * The four properties that place a row among its organisation's versions (the organisation,
     * whether it is the current row, the version the current row mirrors, the version's end); the
     * versioning sets them, a revise does not change them.
     */
    private static final Set<String> FOUR_LAYER_PROPERTIES = Set.of("boid", "iscurrentversion", "sourcevid", "bsled");

    private final DynamicObject reviseDy;
    private final DynamicObject dbDy;

    public AdminOrgReviseCompareService(DynamicObject reviseDy, DynamicObject dbDy) {
        this.reviseDy = reviseDy;
        this.dbDy = dbDy;
    }

    /** The names of the stored row's properties whose edited value differs, but the four above. */
    public List<String> compareExceptFourLayer() {
        List<String> changed = new ArrayList<>();
        for (IDataEntityProperty property : dbDy.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!FOUR_LAYER_PROPERTIES.contains(name)
                    && !Objects.equals(value(reviseDy, (DynamicProperty) property), value(dbDy, (DynamicProperty) property))) {
                changed.add(name);
            }
        }
        return changed;
    }

    /** The value in comparable form: a reference's id, a date's time, a text's languages. */
    private static Object value(DynamicObject dy, DynamicProperty property) {
        String name = property.getName();
        if ("basedata".equals(property.getKind())) {
            return dy.getLong(name + "_id");
        }
        Object value = dy.get(name);
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if ("mulilang".equals(property.getKind())) {
            return value == null ? Collections.emptyMap() : (Map<?, ?>) value;
        }
        return value;
    }
}
