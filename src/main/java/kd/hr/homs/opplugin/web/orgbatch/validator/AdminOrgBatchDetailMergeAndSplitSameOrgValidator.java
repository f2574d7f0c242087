/*
 * Rejects imported merge or split rows whose single organization is also the only organization on
 * the other side, so nothing can be merged or split into just itself. It runs only when the
 * isimport option is present and parses as true, and it treats every change type other than merge
 * as a split.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 导入现有组织时，合并的现有组织与合并后相同、拆分的现有组织与拆分前相同不允许做合并拆分操作
 */
public class AdminOrgBatchDetailMergeAndSplitSameOrgValidator extends AbstractValidator {
    @Override
    public void validate() {
        OperateOption option = validateContext.getOption();
        if (option.containsVariable("isimport") && Boolean.parseBoolean(option.getVariableValue("isimport"))) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject orgDy = dataEntity.getDataEntity();
                // changetype is read without a null check, so every row reaching here must carry
                // one.
                long changeTypeId = orgDy.getDynamicObject("changetype").getLong("id");
                DynamicObjectCollection multiOrgs;
                DynamicObject singleOrgDy;
                // For a merge the collection holds the source organizations and the single object
                // the result; for a split the roles are swapped.
                if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.longValue()) {
                    multiOrgs = orgDy.getDynamicObjectCollection("beforemerge_org");
                    singleOrgDy = orgDy.getDynamicObject("aftermerge_org");
                } else {
                    multiOrgs = orgDy.getDynamicObjectCollection("aftersplit_org");
                    singleOrgDy = orgDy.getDynamicObject("beforesplit_org");
                }
                // Only a collection of exactly one organization with the same boid fails:
                // beforemerge_org [A] with aftermerge_org A is rejected, while [A, B] with A
                // passes.
                if (!HRObjectUtils.isEmpty(singleOrgDy) && multiOrgs.size() == 1
                    && multiOrgs.get(0).getLong("boid") == singleOrgDy.getLong("boid")) {
                    if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.longValue()) {
                        // The name shown is taken from the collection's only element, which is the
                        // same organization as the single side.
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("不允许将组织“%s”合并为组织本身，请修改。",
                                "AdminOrgBatchDetailMergeAndSplitSameOrgValidator_0", "odc-homs-opplugin",
                                multiOrgs.get(0).getString("name")));
                    } else {
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("不允许将组织“%s”拆分为组织本身，请修改。",
                                "AdminOrgBatchDetailMergeAndSplitSameOrgValidator_1", "odc-homs-opplugin",
                                multiOrgs.get(0).getString("name")));
                    }
                }
            }
        }
    }
}
