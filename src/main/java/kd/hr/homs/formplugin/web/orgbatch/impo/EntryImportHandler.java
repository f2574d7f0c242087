/*
 * Helpers of the entry import: numbers imported rows in their order and gives a new row the
 * values it starts with (the defaults its metadata gives, the creator and the creation time).
 */
package kd.hr.homs.formplugin.web.orgbatch.impo;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class EntryImportHandler {

    private EntryImportHandler() {
    }

    /** Sets the rows' sequence field to 1, 2, ... in list order. */
    public static void resetSequence(List<DynamicObject> rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /**
     * Fills the row's empty fields with the defaults of its metadata, and its creator and
     * creation time (where its entity has them) with the current user and now.
     */
    public static DynamicObject setSystemDefaultValue(DynamicObject row) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            Object value = "creator".equals(property.getName()) ? Long.valueOf(RequestContext.get().getCurrUserId())
                    : "createtime".equals(property.getName()) ? new Date() : property.getDefaultValue();
            if (value != null && !property.isCollection() && row.get(property.getName()) == null) {
                row.set(property.getName(), value);
            }
        }
        return row;
    }
}
