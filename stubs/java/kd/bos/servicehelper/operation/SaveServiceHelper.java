/*
 * Stand-in for the host's save service: writes rows straight to storage, without an operation.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void update(DynamicObject[] dataEntities) {
        ORM.create().save(dataEntities);
    }
}
