/*
 * The entries of a batch change bill: entry name, operate key (whose "key_" prefixes the entry's
 * fields), the entity its rows are checked and saved as, change type and tab description.
 */
package kd.hr.homs.business.domain.batchbill.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public enum BillEntryHelperEnum {

    addEntry("entryentity_add", "add", "homs_batchorgentityadd", OrgBatchChgBillConstants.CHANGE_TYPE_ADD,
            "新增组织", "BillEntryHelperEnum_0"),
    parentEntry("entryentity_parent", "parent", "homs_batchorgentityparent", OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
            "调整上级组织", "BillEntryHelperEnum_1"),
    infoEntry("entryentity_info", "info", "homs_batchorgentityinfo", OrgBatchChgBillConstants.CHANGE_TYPE_INFO,
            "变更组织信息", "BillEntryHelperEnum_2"),
    disableEntry("entryentity_disable", "disable", "homs_batchorgentitydisable", OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE,
            "停用组织", "BillEntryHelperEnum_3"),
    mergeEntry("entryentity_merge", "merge", "homs_orgmerge", OrgBatchChgBillConstants.CHANGE_TYPE_MERGE,
            "合并组织", "BillEntryHelperEnum_4"),
    splitEntry("entryentity_split", "split", "homs_orgsplit", OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT,
            "拆分组织", "BillEntryHelperEnum_5");

    private final String entryName;
    private final String operateKey;
    private final String entityNumber;
    private final Long changeTypeId;
    private final String description;
    private final String descriptionKey;

    BillEntryHelperEnum(String entryName, String operateKey, String entityNumber, Long changeTypeId,
                        String description, String descriptionKey) {
        this.entryName = entryName;
        this.operateKey = operateKey;
        this.entityNumber = entityNumber;
        this.changeTypeId = changeTypeId;
        this.description = description;
        this.descriptionKey = descriptionKey;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The prefix of the entry's fields on the bill page, e.g. "add_". */
    public String getPrefix() {
        return operateKey + "_";
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, descriptionKey, "odc-homs-business");
    }

    /** The four ordinary entries (add, parent, info, disable). */
    public static List<BillEntryHelperEnum> getEnumExcludeMergeAndSplit() {
        return Arrays.asList(addEntry, parentEntry, infoEntry, disableEntry);
    }

    /** The entry of that change type, or null. */
    public static BillEntryHelperEnum getByChangeTypeId(Long changeTypeId) {
        return Arrays.stream(values()).filter(e -> e.changeTypeId.equals(changeTypeId)).findFirst().orElse(null);
    }

    /** The entry of that name, or null. */
    public static BillEntryHelperEnum getByEntryName(String entryName) {
        return Arrays.stream(values()).filter(e -> e.entryName.equals(entryName)).findFirst().orElse(null);
    }

    public static Long getChangeTypeIdByPrefix(String prefix) {
        return Arrays.stream(values()).filter(e -> e.getPrefix().equals(prefix)).findFirst()
                .map(BillEntryHelperEnum::getChangeTypeId).orElse(null);
    }

    /** The entity of that change type's rows, or null. */
    public static String getEntityNumberByChangeTypeId(Long changeTypeId) {
        BillEntryHelperEnum entry = getByChangeTypeId(changeTypeId);
        return entry == null ? null : entry.entityNumber;
    }

    /** The tab description of that change type, or "". */
    public static String getEntryDescriptionByChangeType(Long changeTypeId) {
        BillEntryHelperEnum entry = getByChangeTypeId(changeTypeId);
        return entry == null ? "" : entry.getDescription();
    }
}
