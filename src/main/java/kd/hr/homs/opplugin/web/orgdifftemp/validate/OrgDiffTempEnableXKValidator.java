/*
 * Rejects enabling a difference template whose parent organization is the template root
 * organization, but only when HRXKUtils reports the XK environment; in any other environment no
 * errors are added. The root id is fetched once, each entity's parentorg.id is compared with it,
 * and every match gets its own localized error.
 */
package kd.hr.homs.opplugin.web.orgdifftemp.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRXKUtils;
import kd.hr.homs.business.domain.orgdifftemp.service.OrgDiffTempHelper;
import kd.hr.homs.common.constants.orgdifftemp.OrgDiffTempConstants;

/**
 * @description 差异模板表单启用操作校验器
 * XK环境下补充上级组织不能为空的校验
 */
public class OrgDiffTempEnableXKValidator extends AbstractValidator implements OrgDiffTempConstants {

    @Override
    public void validate() {
        if (HRXKUtils.isXKEnvironment()) {
            ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
            // Queried once per call, outside the loop, so every entity is compared against the
            // same root id.
            long rootOrgId = OrgDiffTempHelper.queryDiffTempRootOrgId();
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject orgDy = extendedDataEntity.getDataEntity();
                long parentOrgId = orgDy.getLong("parentorg.id");
                // A parent equal to the root is treated as having no real parent, which is why the
                // message says the parent organization is empty.
                if (parentOrgId == rootOrgId) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("上级组织不能为空",
                                    "OrgDiffTempEnableXKValidator_01",
                                    "odc-homs-opplugin")
                    );
                }
            }
        }
    }
}
