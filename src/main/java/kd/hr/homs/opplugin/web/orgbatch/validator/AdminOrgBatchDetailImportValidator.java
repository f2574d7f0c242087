/*
 * Checks rows imported into a batch organization change bill against the rows that bill already
 * holds, and does nothing unless the import option is set. It first queries the bill's saved rows
 * and indexes them three ways: by organization, by parent for children being added, moved or
 * changed, and by the parents of moved organizations. The imported parent-change rows add their
 * target parents to that last list. All those parents are loaded in one call so each move can be
 * projected to a new long number. Each imported row is then checked for three things: an
 * organization already in the bill, a disable that would leave pending children behind, and a move
 * under itself or one of its own descendants.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.batchbill.enums.BillEntryHelperEnum;
import kd.hr.homs.business.domain.orgbatch.repository.OrgBatchBillCheckHelper;

public class AdminOrgBatchDetailImportValidator extends AbstractValidator {
    /**
     * The messages are loaded once per validator instance from the odc-homs-opplugin resource set;
     * only this first one takes an argument, the saved change type's name through %1$s.
     */
    private final String this_bill_msg = ResManager.loadKDString("行政组织已存在“%1$s”中，不允许同时对组织进行多种变动操作。",
        "AdminOrgBatchDetailImportValidator_0", "odc-homs-opplugin");

    private final String this_bill_msg_no_type = ResManager.loadKDString("行政组织已存在本单中，不允许同时对组织进行多种变动操作。",
        "AdminOrgBatchDetailImportValidator_1", "odc-homs-opplugin");

    private final String this_bill_child_add = ResManager.loadKDString("本单中存在新增的下级组织，不允许停用。",
        "AdminOrgBatchDetailImportValidator_2", "odc-homs-opplugin");

    private final String this_bill_child_change_parent = ResManager.loadKDString("本单中存在调整上级后的下级组织，不允许停用。",
        "AdminOrgBatchDetailImportValidator_3", "odc-homs-opplugin");

    private final String this_bill_child_change_info = ResManager.loadKDString("本单中存在变更信息后的下级组织，不允许停用。",
        "AdminOrgBatchDetailImportValidator_4", "odc-homs-opplugin");

    private final String this_bill_child_exist = ResManager.loadKDString("本单中存在下级组织，不允许停用。",
        "AdminOrgBatchDetailImportValidator_5", "odc-homs-opplugin");

    private final String loop_self = ResManager.loadKDString("不能选择自己或者自己的下级行政组织为上级行政组织，请修改。",
        "AdminOrgBatchDetailImportValidator_6", "odc-homs-opplugin");

    @Override
    public void validate() {
        OperateOption option = this.getOption();
        // Any non-empty isimport value turns the checks on, so runs without that option return
        // before any query is made.
        String importTag = option.getVariableValue("isimport", "");
        if (HRStringUtils.isEmpty(importTag)) {
            return;
        }
        // The bill id comes from the first row carrying a non-zero billid; rows of one run are
        // taken to share a bill, and when none carries one the query below runs with 0.
        long thisBillId = 0;
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long billId = dataEntity.getLong("billid");
            if (billId != 0) {
                thisBillId = billId;
                break;
            }
        }
        // 查询本单当前已存在的组织
        DynamicObjectCollection dbBillOrgDys = OrgBatchBillCheckHelper.queryCurrentOrgCollectionByBillId(thisBillId);
        // Keyed by parent boid, listing saved rows whose change type blocks disabling that parent.
        Map<Long, List<DynamicObject>> parentToChildDyMap = Maps.newHashMapWithExpectedSize(dbBillOrgDys.size());
        // Keyed by organization boid; if two saved rows share an organization the later one
        // overwrites the earlier, which is enough because any hit is reported.
        Map<Long, DynamicObject> dbBillOrgDyMap = Maps.newHashMapWithExpectedSize(dbBillOrgDys.size());
        List<Long> changeParentEntryOrgParentBoIds =
            Lists.newArrayListWithExpectedSize(entities.length + dbBillOrgDys.size());
        // Maps a struct number to the long number it will have after the moves in this bill, so
        // loops can be detected through ancestors that are themselves being moved.
        Map<String, String> changeParentEntryNewLongNumberMap = Maps.newHashMapWithExpectedSize(entities.length);
        for (DynamicObject dbBillOrgDy : dbBillOrgDys) {
            long orgBoId = dbBillOrgDy.getLong("adminorg.boid");
            dbBillOrgDyMap.put(orgBoId, dbBillOrgDy);
            // 上级组织
            DynamicObject parentOrgDy = dbBillOrgDy.getDynamicObject("parentorg");
            // Saved rows without a parent or without a change type are still indexed by
            // organization above, but take part in neither the child index nor the move
            // projection.
            if (parentOrgDy == null) {
                continue;
            }
            long parentOrgBoId = parentOrgDy.getLong("boid");
            // 变动类型
            DynamicObject changeTypeDy = dbBillOrgDy.getDynamicObject("changetype");
            if (changeTypeDy == null) {
                continue;
            }
            long changeTypeId = changeTypeDy.getLong("id");
            // 新增 或者 调整上级 或者 变更信息
            if (changeTypeId == AdminOrgDetailConstants.ID_CHANGETYPE_ADD
                || changeTypeId == AdminOrgDetailConstants.ID_CHANGETYPE_PARENT
                || changeTypeId == AdminOrgDetailConstants.ID_CHANGETYPE_INFO) {
                // Only add, parent-change and info-change rows count as pending children; any
                // other change type never blocks a disable of the parent.
                List<DynamicObject> childDyList = parentToChildDyMap.computeIfAbsent(parentOrgBoId,
                    k -> Lists.newArrayListWithExpectedSize(dbBillOrgDys.size()));
                childDyList.add(dbBillOrgDy);
            }
            // 调整上级
            if (changeTypeId == AdminOrgDetailConstants.ID_CHANGETYPE_PARENT) {
                // Parents of saved moves are gathered so their long numbers come back in the same
                // load as the imported moves' targets.
                changeParentEntryOrgParentBoIds.add(parentOrgBoId);
            }
        }
        // Imported parent-change rows add their target parents to the same id list before the
        // single load below.
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            IDataEntityType dataEntityType = dataEntity.getDataEntityType();
            String name = dataEntityType.getName();// entity
            // 调整上级-调整上级
            if (BillEntryHelperEnum.parentEntry.getEntityNumber().equals(name)) {
                DynamicObject parentOrgDy = dataEntity.getDynamicObject("parentorg");
                if (parentOrgDy != null) {
                    long parentOrgBoId = parentOrgDy.getLong("boid");
                    changeParentEntryOrgParentBoIds.add(parentOrgBoId);
                }
            }
        }
        // One load for every collected id, with the result indexed by its id field.
        DynamicObject[] parentOrgDys = OrgRepository.getInstance().loadByPks(changeParentEntryOrgParentBoIds);
        Map<Long, DynamicObject> parentOrgDbDyMap =
            Arrays.stream(parentOrgDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        for (DynamicObject dbBillOrgDy : dbBillOrgDys) {
            // 上级组织
            DynamicObject parentOrgDy = dbBillOrgDy.getDynamicObject("parentorg");
            if (parentOrgDy == null) {
                continue;
            }
            long parentOrgBoId = parentOrgDy.getLong("boid");
            // 变动类型
            DynamicObject changeTypeDy = dbBillOrgDy.getDynamicObject("changetype");
            if (changeTypeDy == null) {
                continue;
            }
            long changeTypeId = changeTypeDy.getLong("id");
            // 调整上级
            if (changeTypeId == AdminOrgDetailConstants.ID_CHANGETYPE_PARENT) {
                DynamicObject orgDy = dbBillOrgDy.getDynamicObject("adminorg");
                String structNumber = orgDy.getString("structnumber");
                String parentLongNumber = "";
                DynamicObject parentOrgDbDy = parentOrgDbDyMap.get(parentOrgBoId);
                if (parentOrgDbDy != null) {
                    parentLongNumber = parentOrgDbDy.getString("structlongnumber") + "!";
                }
                changeParentEntryNewLongNumberMap.put(structNumber, parentLongNumber + structNumber);
            }
        }
        // 逐行检查
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long orgBoId = dataEntity.getLong("adminorg.boid");
            // An organization already in the saved bill is rejected whatever the imported change
            // type is, and the message names the saved change type when one exists.
            DynamicObject dbOrgDy = dbBillOrgDyMap.get(orgBoId);
            if (dbOrgDy != null) {
                DynamicObject changeTypeDy = dbOrgDy.getDynamicObject("changetype");
                if (changeTypeDy != null) {
                    String msg = String.format(Locale.ROOT, this_bill_msg, changeTypeDy.getString("name"));
                    this.addErrorMessage(extendedDataEntity, msg);
                } else {
                    this.addErrorMessage(extendedDataEntity, this_bill_msg_no_type);
                }
            }
            IDataEntityType dataEntityType = dataEntity.getDataEntityType();
            String name = dataEntityType.getName();// entity
            // 下级组织存在停用-停用 时
            if (BillEntryHelperEnum.disableEntry.getEntityNumber().equals(name)) {
                // One error is added per pending child, so a parent with three pending children
                // gets three messages on the same row.
                List<DynamicObject> childDys = parentToChildDyMap.get(orgBoId);
                if (childDys == null || childDys.isEmpty()) {
                    continue;
                }
                for (DynamicObject childDy : childDys) {
                    DynamicObject changeTypeDy = childDy.getDynamicObject("changetype");
                    if (changeTypeDy != null) {
                        long changeTypeId = changeTypeDy.getLong("id");
                        String msg = this_bill_child_exist;
                        if (AdminOrgDetailConstants.ID_CHANGETYPE_ADD.equals(changeTypeId)) {
                            msg = this_bill_child_add;
                        } else if (AdminOrgDetailConstants.ID_CHANGETYPE_PARENT.equals(changeTypeId)) {
                            msg = this_bill_child_change_parent;
                        } else if (AdminOrgDetailConstants.ID_CHANGETYPE_INFO.equals(changeTypeId)) {
                            msg = this_bill_child_change_info;
                        }
                        this.addErrorMessage(extendedDataEntity, msg);
                    } else {
                        this.addErrorMessage(extendedDataEntity, this_bill_child_exist);
                    }
                }
            }
            // 调整上级不能为自己或者自己的下级
            else if (BillEntryHelperEnum.parentEntry.getEntityNumber().equals(name)) {
                DynamicObject parentOrgDy = dataEntity.getDynamicObject("parentorg");
                if (parentOrgDy != null) {
                    long parentOrgBoId = parentOrgDy.getLong("boid");
                    DynamicObject parentDbOrgDy = parentOrgDbDyMap.get(parentOrgBoId);
                    if (parentDbOrgDy != null) {
                        DynamicObject orgDy = dataEntity.getDynamicObject("adminorg");
                        String structNumber = orgDy.getString("structnumber");
                        String parentStructLongNumber = parentDbOrgDy.getString("structlongnumber");
                        // With an empty target long number the row is neither checked nor recorded
                        // as a move.
                        if (HRStringUtils.isNotEmpty(parentStructLongNumber)) {
                            checkLongNumber(extendedDataEntity, changeParentEntryNewLongNumberMap, parentStructLongNumber,
                                structNumber);
                            // Recorded only after the check, so later imported rows in the same
                            // run see this move; a row checked before its ancestor's move is
                            // imported is never compared against that move.
                            changeParentEntryNewLongNumberMap.put(structNumber,
                                parentStructLongNumber + "!" + structNumber);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports a loop when the moved organization's struct number is a "!" segment of the target's
     * long number, or of the projected long number of any ancestor this bill moves, following those
     * projections recursively. Example: moving X under R!P while P is already projected to R!X!P
     * finds X in that projection and reports the error. Each hit returns at once, so a row gets at
     * most one loop message from this call.
     */
    private void checkLongNumber(ExtendedDataEntity extendedDataEntity,
        Map<String, String> changeParentEntryNewLongNumberMap, String parentStructLongNumber, String structNumber) {
        if (HRStringUtils.isNotEmpty(parentStructLongNumber)) {
            if (("!" + parentStructLongNumber + "!").contains("!" + structNumber + "!")) {
                // The bill number prefix is switched off for this message only and switched back
                // on to true afterwards, so other messages keep it.
                this.setAddBillNoForContent(false);
                this.addErrorMessage(extendedDataEntity, loop_self);
                this.setAddBillNoForContent(true);
                return;
            }
            // Each segment split on "!" is one ancestor's struct number and is looked up among the
            // projections.
            String[] parentStructNumbers = parentStructLongNumber.split("!");
            for (String parentStructNumber : parentStructNumbers) {
                String newLongNumber = changeParentEntryNewLongNumberMap.get(parentStructNumber);
                if (HRStringUtils.isNotEmpty(newLongNumber)) {
                    if (("!" + newLongNumber + "!").contains("!" + structNumber + "!")) {
                        this.setAddBillNoForContent(false);
                        this.addErrorMessage(extendedDataEntity, loop_self);
                        this.setAddBillNoForContent(true);
                        return;
                    } else {
                        // The recursion follows a moved ancestor's new path, and skipping when
                        // that path equals the current one avoids calling again with the same
                        // input.
                        if (!parentStructLongNumber.equals(newLongNumber)) {
                            checkLongNumber(extendedDataEntity, changeParentEntryNewLongNumberMap, newLongNumber,
                                structNumber);
                        }
                    }
                }
            }
        }
    }
}
