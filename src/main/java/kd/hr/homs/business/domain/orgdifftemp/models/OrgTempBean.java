/*
 * One saved difference-pool record with its parent before the save (null for a record not stored
 * yet) and after it.
 */
package kd.hr.homs.business.domain.orgdifftemp.models;

public class OrgTempBean {

    private final long id;
    private final Long oldParentOrgId;
    private final long curParentOrgId;

    public OrgTempBean(long id, Long oldParentOrgId, long curParentOrgId) {
        this.id = id;
        this.oldParentOrgId = oldParentOrgId;
        this.curParentOrgId = curParentOrgId;
    }

    public long getId() {
        return id;
    }

    public Long getOldParentOrgId() {
        return oldParentOrgId;
    }

    public long getCurParentOrgId() {
        return curParentOrgId;
    }
}
