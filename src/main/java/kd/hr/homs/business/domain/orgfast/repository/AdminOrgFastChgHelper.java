/*
 * Reads organisation rows for the quick-change and revise work, through the haos repository.
 */
package kd.hr.homs.business.domain.orgfast.repository;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;

public final class AdminOrgFastChgHelper {

    private AdminOrgFastChgHelper() {
    }

    /** The organisation row with that id (the current row when it is a boid, else a version), or null. */
    public static DynamicObject getOrgDyById(long id) {
        DynamicObject[] orgDys = OrgRepository.getInstance().loadByPks(Collections.singleton(id));
        return orgDys.length == 0 ? null : orgDys[0];
    }
}
