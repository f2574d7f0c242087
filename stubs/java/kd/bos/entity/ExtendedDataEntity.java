/*
 * Stand-in for the host's row wrapper that validators receive: the row, its position in the
 * operation and its bill number.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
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
