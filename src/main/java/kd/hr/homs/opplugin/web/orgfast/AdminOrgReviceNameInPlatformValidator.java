/*
 * Runs the inherited platform name check on a revise save only when the edited record is the
 * latest version of its organization, and adds no error otherwise.
 */
package kd.hr.homs.opplugin.web.orgfast;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgNameInPlatformValidator;
import kd.hr.homs.business.domain.orgfast.repository.AdminOrgFastChgHelper;

/**
 *  组织修订-保存操作名称校验器，仅对最新版本的组织执行
 */
public class AdminOrgReviceNameInPlatformValidator extends AdminOrgNameInPlatformValidator {

    @Override
    public void validate() {
        // Only the first data entity is examined, so the check assumes one organization per save.
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        DynamicObject hisAdmin = dataEntity.getDataEntity();
        // 查出最新版本的组织
        // 先根据原boid查询组织，再根据sourcevid判断当前编辑的组织是否为最新版本
        long orgBoId = hisAdmin.getLong("boid");
        DynamicObject currentAdmin = AdminOrgFastChgHelper.getOrgDyById(orgBoId);
        // When no current organization is found, sourceVid is 0, so the edited record counts as
        // not latest unless its own id is also 0.
        long sourceVid = currentAdmin != null ? currentAdmin.getLong("sourcevid") : 0L;
        // 与当前的历史版本id比较，判断编辑的组织是否为最新版本
        boolean isCurrentHis = sourceVid == hisAdmin.getLong("id");
        // 若为历史组织，则不走名称校验
        if (!isCurrentHis) return;
        super.validate();
    }
}
