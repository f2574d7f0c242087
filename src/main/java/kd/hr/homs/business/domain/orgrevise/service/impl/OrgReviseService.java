/*
 * Revises an organisation version in place: writes the edited values onto the stored version and,
 * when that version is the latest, onto the organisation's current row too; once the transaction
 * is done, the latest name goes to the organisation's platform organisation (bos_org).
 */
package kd.hr.homs.business.domain.orgrevise.service.impl;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.domain.orgfast.repository.AdminOrgFastChgHelper;

public class OrgReviseService {

    /** What the revise keeps on a version: its key. */
    private static final Set<String> VERSION_KEPT = Set.of("id");

    /** What the revise keeps on the current row: its key and what makes it the current row. */
    private static final Set<String> CURRENT_KEPT = Set.of("id", "iscurrentversion", "sourcevid");

    private final DynamicObject reviseDy;

    private DynamicObject[] afterVersionDys = new DynamicObject[0];

    /** The organisation's current row, when the revised version is the latest; else null. */
    private DynamicObject currentDy;

    public OrgReviseService(DynamicObject reviseDy) {
        this.reviseDy = reviseDy;
    }

    /** Writes the edited values onto the version named by the option's newOrgIdStr. */
    public void revise(OperateOption option) {
        long versionId = Long.parseLong(option.getVariableValue("newOrgIdStr"));
        DynamicObject versionDy = AdminOrgFastChgHelper.getOrgDyById(versionId);
        copy(versionDy, VERSION_KEPT);
        DynamicObject current = AdminOrgFastChgHelper.getOrgDyById(versionDy.getLong("boid"));
        // 最新版本同时修订当前组织
        if (current != null && current.getLong("sourcevid") == versionId) {
            currentDy = current;
            copy(currentDy, CURRENT_KEPT);
            afterVersionDys = new DynamicObject[] {versionDy, currentDy};
        } else {
            afterVersionDys = new DynamicObject[] {versionDy};
        }
        OrgRepository.getInstance().save(afterVersionDys);
    }

    private void copy(DynamicObject target, Set<String> kept) {
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (kept.contains(name)) {
                continue;
            }
            if ("basedata".equals(((DynamicProperty) property).getKind())) {
                target.set(name + "_id", reviseDy.getLong(name + "_id"));
            } else {
                target.set(name, reviseDy.get(name));
            }
        }
    }

    /** The rows the revise wrote: the version first, then the current row when it was the latest. */
    public DynamicObject[] getAfterVersionDyArray() {
        return afterVersionDys;
    }

    /** Gives the platform organisation the latest version's name. */
    public void afterRevise() {
        if (currentDy == null || currentDy.getLong("org_id") == 0L) {
            return;
        }
        HRBaseServiceHelper platformOrgs = new HRBaseServiceHelper("bos_org");
        DynamicObject platformOrg = platformOrgs.loadOne("name", currentDy.getLong("org_id"));
        if (platformOrg != null) {
            platformOrg.set("name", currentDy.get("name"));
            platformOrgs.save(new DynamicObject[] {platformOrg});
        }
    }
}
