/*
 * During import only, checks that each org row has a change scene and a change type and that the
 * scene belongs to that type. An empty scene and an empty type are each reported, so one row can
 * get both messages. When both are present the type id is compared with the scene's
 * orgchangetype.id, and a mismatch names the expected type through BillEntryHelperEnum.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.homs.business.domain.batchbill.enums.BillEntryHelperEnum;

public class AdminOrgBatchDetailChangeScenceValidator extends AbstractValidator {

    @Override
    public void validate() {
        OperateOption option = this.validateContext.getOption();
        // Outside import every row passes here.
        if (option.containsVariable("isimport")
            && Boolean.parseBoolean(option.getVariableValue("isimport"))) {
            // 导入 组织
            Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
                DynamicObject adminOrg = extendedDataEntity.getDataEntity();
                DynamicObject changeTypeDy = adminOrg.getDynamicObject("changetype");
                DynamicObject changeScenceDy = adminOrg.getDynamicObject("changescene");
                // No check returns early, so every failing check on a row adds its own message.
                if (HRObjectUtils.isEmpty(changeScenceDy)) {
                    addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("变动场景数据异常。", "AdminOrgBatchDetailChangeScenceValidator_0", "odc-homs-opplugin"));
                }
                if (HRObjectUtils.isEmpty(changeTypeDy)) {
                    addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("变动类型数据异常。", "AdminOrgBatchDetailChangeScenceValidator_1", "odc-homs-opplugin"));
                }
                // 场景和类型都存在时才比较两者是否匹配
                if (!HRObjectUtils.isEmpty(changeTypeDy) && !HRObjectUtils.isEmpty(changeScenceDy)
                    && changeTypeDy.getLong("id") != changeScenceDy.getLong("orgchangetype.id")) {
                    addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("需填写变动类型为“%s”的变动场景，请修改。", "AdminOrgBatchDetailChangeScenceValidator_2", "odc-homs-opplugin",
                            BillEntryHelperEnum.getEntryDescriptionByChangeType(changeTypeDy.getLong("id"))));
                }
            });
        }
    }
}
