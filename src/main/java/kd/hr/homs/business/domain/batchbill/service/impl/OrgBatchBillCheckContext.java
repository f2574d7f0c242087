/*
 * The bill-wide structure checks of a batch change bill, which per-row validators cannot make: on
 * the structure the bill gives on its effective date (the organisations' versions of that date,
 * with the parents the bill's add and parent-change rows give), an organisation must not be added
 * or moved under itself or one of its descendants, nor under a parent that this bill disables or
 * that is disabled. The rows are the bill's page entries (fields with the entry's prefix), or for a
 * chart's check type ("billChart...") the detail rows under the entry of the model's change type.
 */
package kd.hr.homs.business.domain.batchbill.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.domain.batchbill.enums.BillEntryHelperEnum;
import kd.hr.homs.business.domain.batchbill.models.OrgBatchCheckCacheModel;
import kd.hr.homs.business.domain.batchbill.repository.AdminOrgBatchChgHelper;
import kd.hr.homs.business.domain.orgbatch.repository.OrgBatchBillCheckHelper;
import kd.hr.homs.business.domain.orgfast.models.CycleOrgBean;
import kd.hr.homs.common.model.CalibratorBean;

public class OrgBatchBillCheckContext {

    private final DynamicObject checkObject;
    private final OrgBatchCheckCacheModel cacheModel;

    public OrgBatchBillCheckContext(DynamicObject checkObject, OrgBatchCheckCacheModel cacheModel) {
        this.checkObject = checkObject;
        this.cacheModel = cacheModel;
    }

    /** One finding for each organisation placed under itself, a descendant or a disabled parent. */
    public List<CalibratorBean> handle() {
        // rows that place an organisation: [organisation, parent]; the organisations this bill disables
        List<DynamicObject[]> moves = new ArrayList<>();
        Set<Long> billDisabled = new HashSet<>();
        boolean chart = String.valueOf(cacheModel.getCheckType()).startsWith("billChart");
        List<BillEntryHelperEnum> entries = chart
                ? Collections.singletonList(BillEntryHelperEnum.getByChangeTypeId(cacheModel.getChangeType()))
                : Arrays.asList(BillEntryHelperEnum.addEntry, BillEntryHelperEnum.parentEntry, BillEntryHelperEnum.disableEntry);
        for (BillEntryHelperEnum entry : entries) {
            String prefix = chart ? "" : entry.getPrefix();
            for (DynamicObject row : checkObject.getDynamicObjectCollection(entry.getEntryName())) {
                DynamicObject org = row.getDynamicObject(prefix + "adminorg");
                DynamicObject parent = entry == BillEntryHelperEnum.disableEntry ? null : row.getDynamicObject(prefix + "parentorg");
                if (org != null && entry == BillEntryHelperEnum.disableEntry) {
                    billDisabled.add(org.getLong("boid"));
                } else if (org != null && parent != null) {
                    moves.add(new DynamicObject[] {org, parent});
                }
            }
        }
        // parent links: the bill's first, then those of the versions of the date, up from each new parent
        Map<Long, List<CycleOrgBean>> links = new HashMap<>();
        Set<Long> frontier = new HashSet<>();
        for (DynamicObject[] move : moves) {
            long orgBoId = move[0].getLong("boid");
            links.computeIfAbsent(orgBoId, k -> new ArrayList<>()).add(new CycleOrgBean(orgBoId, move[1].getLong("boid")));
            frontier.add(move[1].getLong("boid"));
        }
        Map<Long, DynamicObject> versions = new HashMap<>();
        while (!frontier.isEmpty()) {
            Map<Long, DynamicObject> found = AdminOrgBatchChgHelper.getHisDynamicObjects(frontier, cacheModel.getEffectDate());
            Set<Long> next = new HashSet<>();
            for (Long boId : frontier) {
                DynamicObject version = found.get(boId);
                versions.put(boId, version);
                long parentBoId = version == null ? 0L : version.getLong("parentorg.boid");
                if (version != null && !links.containsKey(boId)) {
                    links.put(boId, Collections.singletonList(new CycleOrgBean(boId, parentBoId)));
                }
                if (parentBoId != 0L && !versions.containsKey(parentBoId)) {
                    next.add(parentBoId);
                }
            }
            frontier = next;
        }
        List<CalibratorBean> beans = new ArrayList<>();
        for (DynamicObject[] move : moves) {
            String orgName = move[0].getString("name");
            String parentName = move[1].getString("name");
            long parentBoId = move[1].getLong("boid");
            CycleOrgBean start = new CycleOrgBean(move[0].getLong("boid"), parentBoId);
            if (!OrgBatchBillCheckHelper.containsCycle(start, links, true).isEmpty()) {
                beans.add(new CalibratorBean("行政组织“%1$s”不能调整到其本身或其下级行政组织“%2$s”下，请修改。",
                        "OrgBatchBillCheckContext_0", orgName, parentName));
            }
            DynamicObject parentVersion = versions.get(parentBoId);
            if (billDisabled.contains(parentBoId)) {
                beans.add(new CalibratorBean("行政组织“%1$s”的上级行政组织“%2$s”在本单已停用，请修改。",
                        "OrgBatchBillCheckContext_1", orgName, parentName));
            } else if (parentVersion != null && "0".equals(parentVersion.getString("enable"))) {
                beans.add(new CalibratorBean("行政组织“%1$s”的上级行政组织“%2$s”已停用，请修改。",
                        "OrgBatchBillCheckContext_2", orgName, parentName));
            }
        }
        return beans;
    }
}
