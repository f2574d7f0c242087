/*
 * Turns the entries of a batch change bill into its detail rows (homs_batchorgentity and the
 * entities of each change type on its table) and stores them: an entry reuses the bill's stored
 * row of the same organisation and change type, else a new row is made from the organisation's
 * basic info and cooperation records; the page values are laid over it. Merge and split entries
 * give one row for their single organisation and one for each of their several ones.
 */
package kd.hr.homs.business.domain.orgbatch.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.batchbill.enums.BillEntryHelperEnum;
import kd.hr.homs.business.domain.batchbill.repository.AdminOrgBatchChgHelper;
import kd.hr.homs.common.utils.ISVUtils;

public final class OrgBatchBillSaveHelper {

    private static final OrgBatchBillSaveHelper INSTANCE = new OrgBatchBillSaveHelper();

    /** The fields a new detail row takes from the organisation's basic info. */
    private static final String[] BASIC_FIELDS = {"number", "name", "parentorg", "adminorgtype", "org", "corporateorg",
        "city", "companyarea"};

    private OrgBatchBillSaveHelper() {
    }

    public static OrgBatchBillSaveHelper getInstance() {
        return INSTANCE;
    }

    /** The rows of the bill's add, parent, info and disable entries, in that order. */
    public DynamicObjectCollection getEntryEntityDataExcludeMergeAndSplit(DynamicObject bill) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        BillEntryHelperEnum.getEnumExcludeMergeAndSplit()
                .forEach(entry -> rows.addAll(bill.getDynamicObjectCollection(entry.getEntryName())));
        return rows;
    }

    /** The organisation ids the entry rows name. */
    public List<Long> getAllEntryAdminOrgId(DynamicObjectCollection entryRows) {
        List<Long> ids = new ArrayList<>(entryRows.size());
        for (DynamicObject row : entryRows) {
            Long id = getAdminOrgId(row, getPrefixFromEntryEntityDyn(row));
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The field prefix of the entry an entry row belongs to, e.g. "add_". */
    public String getPrefixFromEntryEntityDyn(DynamicObject entryRow) {
        return BillEntryHelperEnum.getByEntryName(entryRow.getDataEntityType().getName()).getPrefix();
    }

    public Long getAdminOrgId(DynamicObject entryRow, String prefix) {
        return entryRow.getLong(prefix + "adminorg_id");
    }

    /** Fills a new detail row from the organisation's basic info and its cooperation records. */
    public void assembleSaveEntryDyn(DynamicObject row, Long adminOrgId, DynamicObject basicInfoDyn,
                                     List<DynamicObject> coopDynList) {
        row.set("adminorg", adminOrgId);
        row.set("adminorgboid", basicInfoDyn.getLong("boid"));
        for (String field : BASIC_FIELDS) {
            row.set(field, basicInfoDyn.get(field));
        }
        DynamicObjectCollection coops = row.getDynamicObjectCollection("coopentry");
        coops.clear();
        for (DynamicObject coop : coopDynList == null ? new ArrayList<DynamicObject>() : coopDynList) {
            DynamicObject coopRow = coops.addNew();
            coopRow.set("cooporg", coop.get("cooporg"));
            coopRow.set("cooptype", coop.get("cooptype"));
        }
    }

    /**
     * Lays an entry row's page values over a detail row: each field with the prefix under its name
     * without it, and the extension fields ("<isvid>_...") under their own names, where the detail
     * row has such a field.
     */
    public void coverdEntryValue(DynamicObject row, DynamicObject entryRow, String prefix, String isvId) {
        for (IDataEntityProperty property : entryRow.getDataEntityType().getProperties()) {
            String name = property.getName();
            String target = name.startsWith(prefix) ? name.substring(prefix.length())
                    : HRStringUtils.isNotEmpty(isvId) && name.startsWith(isvId + "_") ? name : null;
            if (target != null && row.getDataEntityType().getProperty(target) != null) {
                row.set(target, entryRow.get(name));
            }
        }
    }

    /** Writes the bill's detail rows and removes its stored rows that no entry gives any more. */
    public void orgBatchBillSave(DynamicObject bill) {
        long billId = bill.getLong("id");
        Date effDate = bill.getDate("effdt");
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("homs_batchorgentity");
        Map<String, DynamicObject> storedRows = new LinkedHashMap<>();
        for (DynamicObject stored : detailHelper.query("*", new QFilter[] {new QFilter("billid", "=", billId)})) {
            storedRows.putIfAbsent(stored.getLong("adminorg.id") + "_" + stored.getLong("changetype.id"), stored);
        }
        List<Long> orgIds = new ArrayList<>();
        for (BillEntryHelperEnum entry : BillEntryHelperEnum.values()) {
            bill.getDynamicObjectCollection(entry.getEntryName()).forEach(entryRow ->
                    AdminOrgBatchChgHelper.orgsOf(entryRow, entry).forEach(org -> orgIds.add(org.getLong("id"))));
        }
        Map<Long, DynamicObject> basicInfos = AdminOrgBatchChgHelper.getOrgId2BasicInfoDynMapByIds(orgIds);
        Map<Long, List<DynamicObject>> coops = AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(
                basicInfos.values().stream().map(dy -> dy.getLong("boid")).collect(Collectors.toList()));
        String isvId = ISVUtils.getIsvId();
        List<DynamicObject> rows = new ArrayList<>();
        for (BillEntryHelperEnum entry : BillEntryHelperEnum.values()) {
            boolean mergeOrSplit = entry == BillEntryHelperEnum.mergeEntry || entry == BillEntryHelperEnum.splitEntry;
            for (DynamicObject entryRow : bill.getDynamicObjectCollection(entry.getEntryName())) {
                for (DynamicObject org : AdminOrgBatchChgHelper.orgsOf(entryRow, entry)) {
                    DynamicObject row = storedRows.remove(org.getLong("id") + "_" + entry.getChangeTypeId());
                    if (row == null) {
                        row = new HRBaseServiceHelper(mergeOrSplit ? "homs_batchorgentity" : entry.getEntityNumber())
                                .generateEmptyDynamicObject();
                        row.set("billid", billId);
                        row.set("mergesplitstatus", "2");
                        row.set("changetype", entry.getChangeTypeId());
                        DynamicObject basicInfo = basicInfos.get(org.getLong("id"));
                        assembleSaveEntryDyn(row, org.getLong("id"), basicInfo, coops.get(basicInfo.getLong("boid")));
                    }
                    if (mergeOrSplit) {
                        coverMergeOrSplitValue(row, entryRow, entry, org, effDate);
                    } else {
                        coverdEntryValue(row, entryRow, entry.getPrefix(), isvId);
                    }
                    if (row.get("enable") == null) {
                        row.set("enable", "1");
                    }
                    row.set("bsed", effDate);
                    rows.add(row);
                }
            }
        }
        detailHelper.save(rows.toArray(new DynamicObject[0]));
        detailHelper.delete(storedRows.values().stream().map(DynamicObject::getPkValue).toArray());
    }

    /**
     * A merge or split row: the entry's change scene, reason and description, the version of the
     * organisation's parent effective on the bill's date (as an import makes it), and the ids of
     * the entry's single organisation (merged into, or split) and, on the rows of its several
     * ones, their own.
     */
    private void coverMergeOrSplitValue(DynamicObject row, DynamicObject entryRow, BillEntryHelperEnum entry,
                                        DynamicObject org, Date effDate) {
        String prefix = entry.getPrefix();
        for (String field : Arrays.asList("changescene", "changereason", "changedescription")) {
            row.set(field, entryRow.get(prefix + field));
        }
        DynamicObject basicInfo = row.getDynamicObject("adminorg");
        long parentBoId = basicInfo == null ? 0L : basicInfo.getLong("parentorg.boid");
        row.set("parentorg", parentBoId == 0L ? null : AdminOrgBatchChgHelper.getHisDynamicObject(parentBoId, effDate));
        boolean merge = entry == BillEntryHelperEnum.mergeEntry;
        long singleId = entryRow.getLong(merge ? "merge_target_org_id" : "to_split_org_id");
        row.set(merge ? "aftermergeorgid" : "beforesplitorgid", singleId);
        if (org.getLong("id") != singleId) {
            row.set(merge ? "beforemergeorgid" : "aftersplitorgid", org.getLong("id"));
        }
    }
}
