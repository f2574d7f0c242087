/*
 * Data of a batch change bill that its checks share: organisation rows and their versions, the
 * cooperation records of organisations, verify-only runs of organisation operations, and the
 * bill-wide option strings that the detail-row validators read.
 */
package kd.hr.homs.business.domain.batchbill.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.common.util.OpExecuteUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.domain.batchbill.enums.BillEntryHelperEnum;

public final class AdminOrgBatchChgHelper {

    private AdminOrgBatchChgHelper() {
    }

    /** Runs an operation of the organisation entity (haos_adminorgdetail) up to its validation. */
    public static OperationResult executeOperateOnlyValidate(String operateKey, DynamicObject[] orgDys, OperateOption option) {
        return OpExecuteUtils.executeOpOnlyVerify(operateKey, "haos_adminorgdetail", orgDys, option);
    }

    /** The row of the organisation effective on the date, or null. */
    public static DynamicObject getHisDynamicObject(long boId, Date date) {
        return getHisDynamicObjects(Collections.singleton(boId), date).get(boId);
    }

    /**
     * Organisation boid -> its row effective on the date (today when none): a version row whose
     * bsed..bsled holds the date, else the current row when its own dates hold it.
     */
    public static Map<Long, DynamicObject> getHisDynamicObjects(Collection<Long> boIds, Date date) {
        Date day = date == null ? new Date() : date;
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject dy : OrgRepository.getInstance().queryOrgDys("id,boid,iscurrentversion,bsed,bsled,parentorg,enable,name",
                new QFilter("boid", "in", boIds))) {
            Date bsed = dy.getDate("bsed");
            Date bsled = dy.getDate("bsled");
            boolean holds = (bsed == null || !bsed.after(day)) && (bsled == null || !bsled.before(day));
            if (holds && (!result.containsKey(dy.getLong("boid")) || "0".equals(dy.getString("iscurrentversion")))) {
                result.put(dy.getLong("boid"), dy);
            }
        }
        return result;
    }

    /** Organisation row id -> the row (its basic info). */
    public static Map<Long, DynamicObject> getOrgId2BasicInfoDynMapByIds(List<Long> orgIds) {
        return Arrays.stream(OrgRepository.getInstance().loadByPks(orgIds))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
    }

    /** Organisation boid -> its cooperation records (haos_adminorgcoop). */
    public static Map<Long, List<DynamicObject>> getOrgId2CoopDynsMap(List<Long> boIds) {
        return Arrays.stream(new HRBaseServiceHelper("haos_adminorgcoop").query("adminorg,cooporg,cooptype",
                        new QFilter[] {new QFilter("adminorg", "in", boIds)}))
                .collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
    }

    /** The boids of the organisations the bill's disable entry names, as a JSON array. */
    public static String getThisBillDisableOrgIdsStr(DynamicObject bill) {
        return JSON.toJSONString(boIds(bill, BillEntryHelperEnum.disableEntry, false));
    }

    /** The boids of the organisations the bill's entries mark to be disabled, as a JSON array. */
    public static String getThisBillToBeDisableOrgIdsStr(DynamicObject bill) {
        Set<Long> ids = new LinkedHashSet<>();
        BillEntryHelperEnum.getEnumExcludeMergeAndSplit().forEach(entry -> ids.addAll(boIds(bill, entry, true)));
        return JSON.toJSONString(ids);
    }

    /**
     * Every organisation boid the bill names -> the change type id of each entry row naming it (once
     * a row), merge and split entries (both their single and their several organisations) included.
     */
    public static String getThisBillAllValidateDataStr(DynamicObject bill) {
        Map<String, List<Long>> changeTypes = new LinkedHashMap<>();
        for (BillEntryHelperEnum entry : BillEntryHelperEnum.values()) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry.getEntryName())) {
                orgsOf(row, entry).stream().map(org -> String.valueOf(org.getLong("boid"))).distinct()
                        .forEach(boId -> changeTypes.computeIfAbsent(boId, k -> new ArrayList<>()).add(entry.getChangeTypeId()));
            }
        }
        return JSON.toJSONString(changeTypes);
    }

    /** Organisation id -> number, for the rows of the bill's ordinary entries with a number. */
    public static String getThisBillOrgNumbersStr(DynamicObject bill) {
        Map<String, String> numbers = new LinkedHashMap<>();
        for (BillEntryHelperEnum entry : BillEntryHelperEnum.getEnumExcludeMergeAndSplit()) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry.getEntryName())) {
                String number = row.getString(entry.getPrefix() + "number");
                if (row.getLong(entry.getPrefix() + "adminorg_id") != 0L && number != null && !number.isEmpty()) {
                    numbers.put(String.valueOf(row.getLong(entry.getPrefix() + "adminorg_id")), number);
                }
            }
        }
        return JSON.toJSONString(numbers);
    }

    /**
     * Parent boid -> organisation id -> language -> name, for the organisations the bill adds or
     * changes (add, parent and info entries) under the parent each row gives.
     */
    public static String getThisBillOrgNamesStr(DynamicObject bill) {
        Map<String, Map<String, Map<String, String>>> names = new LinkedHashMap<>();
        for (BillEntryHelperEnum entry : Arrays.asList(BillEntryHelperEnum.addEntry, BillEntryHelperEnum.parentEntry,
                BillEntryHelperEnum.infoEntry)) {
            String prefix = entry.getPrefix();
            for (DynamicObject row : bill.getDynamicObjectCollection(entry.getEntryName())) {
                DynamicObject parent = row.getDynamicObject(prefix + "parentorg");
                if (parent != null && row.getLong(prefix + "adminorg_id") != 0L) {
                    names.computeIfAbsent(String.valueOf(parent.getLong("boid")), k -> new LinkedHashMap<>())
                            .put(String.valueOf(row.getLong(prefix + "adminorg_id")), new LinkedHashMap<>(row.getLocaleString(prefix + "name")));
                }
            }
        }
        return JSON.toJSONString(names);
    }

    /** The boids of the organisations the entry's rows name (only rows marked to be disabled). */
    private static Set<Long> boIds(DynamicObject bill, BillEntryHelperEnum entry, boolean markedOnly) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entry.getEntryName())) {
            DynamicObject org = row.getDynamicObject(entry.getPrefix() + "adminorg");
            if (org != null && (!markedOnly || row.getBoolean(entry.getPrefix() + "tobedisableflag"))) {
                ids.add(org.getLong("boid"));
            }
        }
        return ids;
    }

    /** The organisations an entry row names: its single one, and for merge and split its several. */
    public static List<DynamicObject> orgsOf(DynamicObject row, BillEntryHelperEnum entry) {
        String single = entry == BillEntryHelperEnum.mergeEntry ? "merge_target_org"
                : entry == BillEntryHelperEnum.splitEntry ? "to_split_org" : entry.getPrefix() + "adminorg";
        List<DynamicObject> orgs = new ArrayList<>();
        if (row.getDynamicObject(single) != null) {
            orgs.add(row.getDynamicObject(single));
        }
        if (entry == BillEntryHelperEnum.mergeEntry || entry == BillEntryHelperEnum.splitEntry) {
            String several = entry == BillEntryHelperEnum.mergeEntry ? "to_merge_org" : "split_target_org";
            row.getDynamicObjectCollection(several).forEach(ref -> orgs.add(ref.getDynamicObject("fbasedataid")));
        }
        return orgs;
    }
}
