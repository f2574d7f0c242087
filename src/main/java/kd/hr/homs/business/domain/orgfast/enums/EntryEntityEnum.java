/*
 * The entry keys of a batch change bill, each with its change type, taken from the bill's list of
 * entries (BillEntryHelperEnum); a bill may carry extension entries of this installation's ISV too.
 */
package kd.hr.homs.business.domain.orgfast.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.batchbill.enums.BillEntryHelperEnum;
import kd.hr.homs.common.utils.ISVUtils;

public enum EntryEntityEnum {

    addEntry(BillEntryHelperEnum.addEntry),
    parentEntry(BillEntryHelperEnum.parentEntry),
    infoEntry(BillEntryHelperEnum.infoEntry),
    disableEntry(BillEntryHelperEnum.disableEntry),
    mergeEntry(BillEntryHelperEnum.mergeEntry),
    splitEntry(BillEntryHelperEnum.splitEntry);

    private final BillEntryHelperEnum entry;

    EntryEntityEnum(BillEntryHelperEnum entry) {
        this.entry = entry;
    }

    public String getEntryKey() {
        return entry.getEntryName();
    }

    public Long getChangeType() {
        return entry.getChangeTypeId();
    }

    /** The keys of every entry, then the bill's entries named "<isvid>_...". */
    public static List<String> getEntryKeysWithExt(DynamicObject bill) {
        List<String> keys = new ArrayList<>();
        for (EntryEntityEnum value : values()) {
            keys.add(value.getEntryKey());
        }
        String isvId = ISVUtils.getIsvId();
        if (HRStringUtils.isNotEmpty(isvId)) {
            for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
                if ("entry".equals(((DynamicProperty) property).getKind()) && property.getName().startsWith(isvId + "_")) {
                    keys.add(property.getName());
                }
            }
        }
        return keys;
    }
}
