/*
 * Stand-in for the haos validator that refuses an organisation having a future version (a
 * version row whose effective date comes after today).
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class AdminOrgExistFutureValidator extends AbstractValidator {

    @Override
    public void validate() {
        HRBaseServiceHelper orgs = new HRBaseServiceHelper("haos_adminorgdetail");
        Date today = new Date();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            QFilter versions = new QFilter("boid", "=", dataEntity.getDataEntity().getLong("boid"))
                    .and("iscurrentversion", "=", "0");
            if (Arrays.stream(orgs.query("bsed", versions.toArray())).anyMatch(version ->
                    version.getDate("bsed") != null && HRDateTimeUtils.dayAfter(version.getDate("bsed"), today))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该组织存在未来生效的版本，不允许操作。",
                        "AdminOrgExistFutureValidator_0", "hrmp-haos-opplugin"));
            }
        }
    }
}
