/*
 * Refuses to force-finish an organisation adjustment task that is already finished (savestatus 6).
 */
package kd.hr.homs.opplugin.web.orgfast;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 描述 : 组织信息调整任务-批量终止校验器
 */
public class OrgOperateTaskForceFinishValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // A savestatus of "6" marks a finished task. Each selected task is checked on its own.
            // Any other value passes, including a missing one, because the literal sits on the
            // left of equals.
            if ("6".equals(dataEntity.getDataEntity().getString("savestatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该组织变动记录已结束，不能终止。",
                        "OrgOperateTaskForceFinishValidator_0",
                        "odc-homs-opplugin"));
            }
        }
    }
}
