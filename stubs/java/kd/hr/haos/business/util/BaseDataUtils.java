/*
 * Stand-in for the admin-organisation service's base data reader.
 */
package kd.hr.haos.business.util;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class BaseDataUtils {

    private BaseDataUtils() {
    }

    /** Every row of the entity by id. */
    public static Map<Long, DynamicObject> getBaseDataMap(String entityName) {
        return Arrays.stream(new HRBaseServiceHelper(entityName).query("id,number,name", null))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
    }
}
