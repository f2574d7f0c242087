/*
 * Checks on the organisation structure that a batch bill or a set of edited records gives, and the
 * lookups of a bill's stored detail rows and of organisation names that its validators share.
 */
package kd.hr.homs.business.domain.orgbatch.repository;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.orgfast.models.CycleOrgBean;

public final class OrgBatchBillCheckHelper {

    private OrgBatchBillCheckHelper() {
    }

    /**
     * Follows the parent links from the start node through the links of each organisation and
     * returns the loop back to the start's organisation (the links from its parent up to the one
     * whose parent is the start, led by the start itself when includeStart), or an empty deque
     * when there is none. A start that names itself as its parent is a loop.
     */
    public static Deque<CycleOrgBean> containsCycle(CycleOrgBean start, Map<Long, List<CycleOrgBean>> orgIdNodesMap,
                                                    boolean includeStart) {
        Deque<CycleOrgBean> path = new ArrayDeque<>();
        if (find(start.getOrgId(), start.getParentOrgId(), orgIdNodesMap, new HashSet<>(), path)) {
            if (includeStart) {
                path.addFirst(start);
            }
            return path;
        }
        return new ArrayDeque<>();
    }

    private static boolean find(long target, long orgId, Map<Long, List<CycleOrgBean>> orgIdNodesMap, Set<Long> seen,
                                Deque<CycleOrgBean> path) {
        if (orgId == target) {
            return true;
        }
        if (orgId == 0L || !seen.add(orgId)) {
            return false;
        }
        for (CycleOrgBean node : orgIdNodesMap.getOrDefault(orgId, Collections.emptyList())) {
            path.addLast(node);
            if (find(target, node.getParentOrgId(), orgIdNodesMap, seen, path)) {
                return true;
            }
            path.removeLast();
        }
        return false;
    }

    /** Id -> name of every row of a base data entity. */
    public static Map<Long, String> queryBaseDataInfo(String entityName, String fields) {
        return Arrays.stream(new HRBaseServiceHelper(entityName).query(fields, null))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> String.valueOf(dy.getString("name"))));
    }

    /** The detail rows (homs_batchorgentity) stored for the bill. */
    public static DynamicObjectCollection queryCurrentOrgCollectionByBillId(long billId) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Arrays.asList(new HRBaseServiceHelper("homs_batchorgentity").query("id,adminorg,parentorg,changetype,name",
                new QFilter[] {new QFilter("billid", "=", billId)})));
        return rows;
    }

    /** Language code -> language name, for the languages names are checked in. */
    public static Map<String, String> assembleMultiName() {
        Map<String, String> names = new LinkedHashMap<>();
        for (MultiLangEnum lang : MultiLangEnum.values()) {
            names.put(lang.name(), lang.getLangName());
        }
        return names;
    }

    /** The key of a name in one language under one parent. */
    public static String generateMultiNameComboKey(long parentId, String lang, String name) {
        return parentId + "_" + lang + "_" + name;
    }

    /** The keys of a detail row's names, one per checked language it has a name in. */
    public static Set<String> assembleMultiNameComboKey(DynamicObject row) {
        Map<String, String> langs = assembleMultiName();
        Set<String> keys = new HashSet<>();
        row.getLocaleString("name").forEach((lang, name) -> {
            if (langs.containsKey(lang) && !HRStringUtils.isEmpty(name)) {
                keys.add(generateMultiNameComboKey(row.getLong("parentorg.id"), lang, name));
            }
        });
        return keys;
    }
}
