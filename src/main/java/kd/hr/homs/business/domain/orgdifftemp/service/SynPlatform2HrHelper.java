/*
 * Takes difference-pool records over into HR: builds the administrative organisations that
 * enabling creates (same ids, parents saved before their children), stores the outcome on the
 * records, and keeps the pool's structure rows (parent and level) in step with saved records.
 */
package kd.hr.homs.business.domain.orgdifftemp.service;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.domain.orgdifftemp.models.OrgTempBean;

public final class SynPlatform2HrHelper {

    private static final String ORG_DIFF_TEMP = "homs_orgdifftemp";
    /** Fields an administrative organisation takes over from its record as they are. */
    private static final List<String> COPIED_FIELDS = Arrays.asList("number", "name", "bsed", "adminorgtype", "org",
            "corporateorg", "city", "companyarea");
    /** The end date of a version that has no end. */
    private static final Date END_DATE = Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());

    private SynPlatform2HrHelper() {
    }

    public static DynamicObject[] loadTempOrgById(Set<Long> idSet) {
        return new HRBaseServiceHelper(ORG_DIFF_TEMP).loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", idSet)});
    }

    /**
     * The administrative organisations of the records, grouped by depth within the batch: group 0
     * holds those whose parent is not enabled with them, group n + 1 the children of group n, so
     * saving the groups in order saves every parent first. Puts the option variables of that save
     * into paramMap: the caller has checked the permissions.
     */
    public static List<List<DynamicObject>> buildEntityAndInsertAdminOrg(Set<Long> idSet, DynamicObject[] tOrgDys,
                                                                         Map<String, String> paramMap) {
        paramMap.put("ishasright", Boolean.TRUE.toString());
        paramMap.put("skipCheckDataPermission", Boolean.TRUE.toString());
        paramMap.put("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
        paramMap.put("orgPermEntity", ORG_DIFF_TEMP);
        Map<Long, Long> parentIds = Arrays.stream(tOrgDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("parentorg.id")));
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        List<List<DynamicObject>> groups = new ArrayList<>();
        for (DynamicObject tOrgDy : tOrgDys) {
            int depth = 0;
            // the depth is bounded by the batch's size, should its parent links ever loop
            for (Long parentId = parentIds.get(tOrgDy.getLong("id")); idSet.contains(parentId) && depth < tOrgDys.length;
                 parentId = parentIds.get(parentId)) {
                depth++;
            }
            while (groups.size() <= depth) {
                groups.add(new ArrayList<>());
            }
            groups.get(depth).add(buildAdminOrg(adminOrgHelper.generateEmptyDynamicObject(), tOrgDy));
        }
        return groups;
    }

    private static DynamicObject buildAdminOrg(DynamicObject adminOrg, DynamicObject tOrgDy) {
        long id = tOrgDy.getLong("id");
        adminOrg.set("id", id);
        adminOrg.set("boid", id);
        adminOrg.set("iscurrentversion", "1");
        adminOrg.set("enable", "1");
        adminOrg.set("status", "C");
        COPIED_FIELDS.forEach(field -> adminOrg.set(field, tOrgDy.get(field)));
        adminOrg.set("parentorg", tOrgDy.getLong("parentorg.id"));
        adminOrg.set("firstbsed", tOrgDy.getDate("bsed"));
        adminOrg.set("bsled", END_DATE);
        return adminOrg;
    }

    /** Stores the records, those of idSet as enabled, each with the description it carries. */
    public static void updateTmp(Set<Long> idSet, DynamicObject[] tOrgDys) {
        for (DynamicObject tOrgDy : tOrgDys) {
            if (idSet.contains(tOrgDy.getLong("id"))) {
                tOrgDy.set("enable", "1");
            }
        }
        SaveServiceHelper.update(tOrgDys);
    }

    /**
     * The structure rows (homs_orgdiffstruct) that the saved records change: a record whose parent
     * changed (or that has no row yet) gets its new parent and the level under it, and its
     * descendants the levels that follow from it.
     */
    public static DynamicObject[] getChangedStructs(List<OrgTempBean> orgTempList) {
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("homs_orgdiffstruct");
        Map<Long, DynamicObject> structs = Arrays.stream(structHelper.query("adminorg, parentorg, level", null))
                .collect(Collectors.toMap(struct -> struct.getLong("adminorg.id"), Function.identity(), (first, second) -> first,
                        LinkedHashMap::new));
        Map<Long, DynamicObject> changed = new LinkedHashMap<>();
        for (OrgTempBean orgTemp : orgTempList) {
            if (Objects.equals(orgTemp.getOldParentOrgId(), orgTemp.getCurParentOrgId())) {
                continue;
            }
            DynamicObject moved = structs.computeIfAbsent(orgTemp.getId(), id -> {
                DynamicObject struct = structHelper.generateEmptyDynamicObject();
                struct.set("adminorg", id);
                return struct;
            });
            moved.set("parentorg", orgTemp.getCurParentOrgId());
            Deque<DynamicObject> todo = new ArrayDeque<>();
            todo.add(moved);
            Set<Long> seen = new HashSet<>();
            while (!todo.isEmpty()) {
                DynamicObject struct = todo.poll();
                long orgId = struct.getLong("adminorg.id");
                DynamicObject parent = structs.get(struct.getLong("parentorg.id"));
                int level = parent == null ? 1 : parent.getInt("level") + 1;
                // a descendant that keeps its level keeps its whole branch
                if (!seen.add(orgId) || struct != moved && level == struct.getInt("level")) {
                    continue;
                }
                struct.set("level", level);
                changed.put(orgId, struct);
                structs.values().stream().filter(child -> child.getLong("parentorg.id") == orgId).forEach(todo::add);
            }
        }
        return changed.values().toArray(new DynamicObject[0]);
    }
}
