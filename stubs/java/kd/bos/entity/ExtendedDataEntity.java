/*
 * Stand-in for the host's row wrapper that validators receive: the row and its bill number.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The row's billno, else its number, else null. */
    public String getBillNo() {
        for (String name : new String[] {"billno", "number"}) {
            if (dataEntity.getDataEntityType().getProperty(name) != null) {
                return dataEntity.getString(name);
            }
        }
        return null;
    }
}
