/*
 * One parent link of an organisation, a node of the loop check.
 */
package kd.hr.homs.business.domain.orgfast.models;

public class CycleOrgBean {

    private final long orgId;
    private final long parentOrgId;

    public CycleOrgBean(long orgId, long parentOrgId) {
        this.orgId = orgId;
        this.parentOrgId = parentOrgId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getParentOrgId() {
        return parentOrgId;
    }
}
