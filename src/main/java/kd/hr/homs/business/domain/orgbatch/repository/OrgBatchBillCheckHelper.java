/*
 * Checks on the organisation structure that a batch bill or a set of edited records gives.
 */
package kd.hr.homs.business.domain.orgbatch.repository;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
}
