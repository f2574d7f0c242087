/*
 * Stops deletion of entryentity_add rows while a deleted organisation still has a child in the
 * same bill that is not also being deleted. The positions of the rows being deleted arrive as a
 * JSON array in the OP_ROW_INDEX option; without it nothing is checked. For each bill the
 * validator first collects the deleted organisation ids. It then builds a parent-to-children map
 * from both the added-organisation rows and the parent-adjustment rows. Finally it flags each
 * deleted row whose organisation has a child outside the deleted set.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgBillAddDeleteEntryValidator extends AbstractHRBizRuleBaseValidator {
	
	/**
	 * The placeholder is filled with the deleted row's add_name.
	 */
	private final String msg = ResManager.loadKDString("%1$s在本单有下层组织，不允许删除。", 
			"AdminOrgBillAddDeleteEntryValidator_0", 
			"odc-homs-opplugin");
	
    @Override
    public void validate() {
        // The default is an empty string, so a missing option also ends the check early.
        String indexStr = this.getOption().getVariableValue("OP_ROW_INDEX", "");
        if (HRStringUtils.isEmpty(indexStr)) {
            return;
        }
        // 被删除组织在本单有未删除的下层组织就拦截
        JSONArray indexArray = JSONArray.parseArray(indexStr);
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection addEntryDynCol = dataEntity.getDynamicObjectCollection("entryentity_add");
            
            // 被删除数据
            Set<Long> deleteIds = Sets.newHashSetWithExpectedSize(addEntryDynCol.size());
            for (int index = 0; index < indexArray.size(); index++) {
                DynamicObject focusEntityAddDyn = dataEntity.getDynamicObjectCollection("entryentity_add")
                    .get(indexArray.getIntValue(index));
                long addAdminOrgId = focusEntityAddDyn.getLong("add_adminorg");
                deleteIds.add(addAdminOrgId);
            }
            
            // 父组织id
            Set<Long> parentOrgIdList = Sets.newHashSetWithExpectedSize(addEntryDynCol.size());
            // key父组织，value子组织
            Map<Long, Set<Long>> parentToChildrenMap = Maps.newHashMapWithExpectedSize(addEntryDynCol.size());
            // 新增分录事实数据
            for (DynamicObject dynamicObject : addEntryDynCol) {
                long parentOrgId = dynamicObject.getLong("add_parentorg.id");
                parentOrgIdList.add(parentOrgId);
                // getOrDefault with a fresh set, followed by put, creates a parent's set on its
                // first appearance and adds to it after that.
                Set<Long> childrenSet =
                    parentToChildrenMap.getOrDefault(parentOrgId, Sets.newHashSetWithExpectedSize(addEntryDynCol.size()));
                childrenSet.add(dynamicObject.getLong("add_adminorg"));
                parentToChildrenMap.put(parentOrgId, childrenSet);
            }
            // 调整上级分录数据
            DynamicObjectCollection parentEntryDynCol = dataEntity.getDynamicObjectCollection("entryentity_parent");
            // Parent-adjustment rows without a new parent are skipped. The rest record the
            // adjusted organisation as a child of its new parent, so moving an organisation under
            // one that is being deleted also blocks that delete.
            parentEntryDynCol.stream().filter(dyn -> Objects.nonNull(dyn.getDynamicObject("parent_parentorg")))
                .forEach(dyn -> {
                    long parentId = dyn.getLong("parent_parentorg.id");
                    long orgId = dyn.getLong("parent_adminorg.id");
                    parentOrgIdList.add(parentId);
                    Set<Long> childrenSet =
                        parentToChildrenMap.getOrDefault(parentId, Sets.newHashSetWithExpectedSize(addEntryDynCol.size()));
                    childrenSet.add(orgId);
                    parentToChildrenMap.put(parentId, childrenSet);
                });
            
            //被删除的添加组织的子组织都被删除才允许，否则提示不能删除
            for (int index = 0; index < indexArray.size(); index++) {
                DynamicObject focusEntityAddDyn = dataEntity.getDynamicObjectCollection("entryentity_add")
                    .get(indexArray.getIntValue(index));
                long addAdminOrgId = focusEntityAddDyn.getLong("add_adminorg");
                
                // 被删除的组织是父组织才需要校验
                if (parentOrgIdList.contains(addAdminOrgId)) {
                    // 得到子组织事实数据
                    Set<Long> childrenSet = parentToChildrenMap.get(addAdminOrgId);
                    // parentOrgIdList and the map receive the same keys in both loops, so this
                    // only continues when the organisation has no entry in either.
                    if (Objects.isNull(childrenSet)) {
                        continue;
                    }
                    // 判断子组织数据是否都被删除，都被删除是允许的，否则就提示不能删除
                    for (Long childId : childrenSet) {
                        // One surviving child is enough, and break keeps it to a single message
                        // per deleted row. For example, deleting org 3 with children {4, 5} while
                        // only 4 is also deleted reports once, because 5 remains.
                        if (!deleteIds.contains(childId)) {
                        	String errorMsg = String.format(Locale.ROOT, msg, 
                        			focusEntityAddDyn.getString("add_name"));
                        	this.addErrorMessage(entity, errorMsg);
                            break;
                        }
                    }
                }
            }
            
        }

    }
}
