/*
 * Stand-in for the haos validator that refuses an organisation name another platform
 * organisation (bos_org, other than the organisation's own) already has.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgNameInPlatformValidator extends AbstractValidator {

    @Override
    public void validate() {
        HRBaseServiceHelper platformOrgs = new HRBaseServiceHelper("bos_org");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject org = dataEntity.getDataEntity();
            String name = org.getString("name");
            if (platformOrgs.isExists(new QFilter("name", "=", name).and("id", "!=", org.getLong("org_id")))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织名称“%s”已被其他业务单元使用，请修改。",
                        "AdminOrgNameInPlatformValidator_0", "hrmp-haos-opplugin"), name));
            }
        }
    }
}
