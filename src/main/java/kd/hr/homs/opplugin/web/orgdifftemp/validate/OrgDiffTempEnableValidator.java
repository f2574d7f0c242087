/*
 * Validates a batch of organization difference-template records before they are enabled, adding an
 * error message to each record that fails and collecting that record's failure text. validate
 * first runs batch-wide lookups once: parent ids, name lists, type-standard maps, disabled
 * parents, parents in pending batch change bills and HR permissions. It then passes each record
 * through the per-record checks and finally runs a cross-record check that the parent is enabled.
 * Every failing check calls appendFailReason, which concatenates text in id4FailureReasonMap.
 * parentIsEnabledCheck reads that map, and writeFailReason saves it, so both must run after the
 * per-record checks.
 */
package kd.hr.homs.opplugin.web.orgdifftemp.validate;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.domain.common.service.impl.SystemParamHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.homs.business.domain.orgdifftemp.service.OrgDiffTempHelper;
import kd.hr.homs.business.utils.PatternUtil;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.constants.orgdifftemp.OrgDiffTempConstants;
import kd.hr.homs.common.enums.OrgDiffTempRequiredEnum;

/**
 * Carries state across one validate run in id4FailureReasonMap: the checks fill it,
 * parentIsEnabledCheck reads it, and writeFailReason persists it.
 */
public class OrgDiffTempEnableValidator extends AbstractValidator implements OrgDiffTempConstants {
    /**
     * Property names that requiredCheck treats as mandatory. A name only takes effect if the
     * record's type has a property of that name, because requiredCheck walks the type's properties
     * and merely tests membership in this list.
     */
    private final List<String> requiredFieldsList = Arrays.asList("number",
            "name",
            "bsed",
            "adminorgtype",
            "parentorg");
    /**
     * Maps a submitted record id to the concatenation of all its failure texts. writeFailReason
     * later loads homs_orgdifftemp rows by these keys.
     */
    private Map<Long, String> id4FailureReasonMap = new NullableConcurrentHashMap<>(16, true);

    @Override
    public void validate() {
        // All records of this operation; each lookup below is computed once for the whole array
        // rather than once per record.
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // 上级组织id集
        Set<Long> parentOrgIdSet = Arrays.stream(extendedDataEntities)
                .filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg")))
                .map(ex -> ex.getDataEntity().getLong("parentorg.id"))
                .collect(Collectors.toSet());

        // 参数开关：不检查组织名称唯一性
        boolean ignoreOrgNameUnique = SystemParamHelper.getIgnoreOrgNameUniqueParameter();

        // These four stay null when the name-uniqueness parameter is on, which is harmless only
        // because repeatNameCheck, their sole reader, is then never called.
        Set<Long> parentOrgExistFromMasterIdSet = null;
        Map<Long, List<String>> parentId4NameListFromApplyingMap = null;
        Map<Long, List<DynamicObject>> parentBoId4AdminOrgFromMasterListMap = null;
        Map<Long, List<String>> parentId4NameFromCurListMap = null;
        if (!ignoreOrgNameUnique) {
            // 存在于正式数据中的上级组织id集
            parentOrgExistFromMasterIdSet = OrgDiffTempHelper.getParentOrgExistFromMasterIdSet(parentOrgIdSet);
            // 上级组织-下级组织名称map（在途单据）
            parentId4NameListFromApplyingMap = OrgDiffTempHelper.getParentId4NameListFromApplyingMap(parentOrgExistFromMasterIdSet);
            // 正常组织数据
            parentBoId4AdminOrgFromMasterListMap = OrgDiffTempHelper.getParentBoId4AdminOrgFromMasterListMap(extendedDataEntities, parentOrgIdSet);
            // 新增组织数据信息
            parentId4NameFromCurListMap = OrgDiffTempHelper.getParentId4NameListFromCurMap(extendedDataEntities, parentOrgIdSet);
        }
        // 上级组织-使用的行政组织类型模型
        Map<Long, Long> id4ParentOrgTypeStdIdMap = OrgDiffTempHelper.getId4ParentOrgTypeStdIdMap(extendedDataEntities);
        // 上级组织-使用的行政组织类型模型（从正式数据获取）
        Map<Long, Long> id4OrgTypeStdIdFromMasterMap = OrgDiffTempHelper.getId4ParentOrgTypeStdIdFromMasterMap(extendedDataEntities);
        // 已停用的上级组织id集
        Set<Long> disableParentOrgIdSet = getDisableParentOrgIdSet(extendedDataEntities);
        // 在途停用的上级组织id集
        Set<Long> applyingParentOrgIdSet = getApplyingParentOrgIdSet(extendedDataEntities);
        // 操作组织权限集
        HasPermOrgResult hasHrOrgResult = OrgPermHelper.getHRPermOrg(RequestContext.get().getCurrUserId(),
                "homs", "homs_orgdifftemp","47150e89000000ac");
        // Permission failures go only to addErrorMessage, not to appendFailReason, so they neither
        // skip the later checks nor appear in changedescription; parentIsEnabledCheck still sees
        // them as errors.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 检查是否有管理该行政组织版本的权限
            isHasPermHrOrg(hasHrOrgResult,extendedDataEntity,extendedDataEntity.getDataEntity());
            // 当前状态基于启用状态、必填项检查，判断是否进行后续校验
            boolean isPass = enableCheck(extendedDataEntity) && requiredCheck(extendedDataEntity);
            // The && short-circuits: an already enabled record gets only the "already enabled"
            // message and no required-field check. A record failing either check skips every check
            // in this block, since those checks read name, parentorg and adminorgtype.
            if (isPass) {
                // 名称规则检查
                namePatternCheck(extendedDataEntity);
                // 名称重复检查
                if (!ignoreOrgNameUnique) {
                    repeatNameCheck(extendedDataEntity,
                            parentOrgExistFromMasterIdSet,
                            parentId4NameListFromApplyingMap,
                            parentBoId4AdminOrgFromMasterListMap,
                            parentId4NameFromCurListMap);
                }
                // 行政组织层级模型检查
                orgLevel4ModelCheck(extendedDataEntity,
                        id4ParentOrgTypeStdIdMap,
                        id4OrgTypeStdIdFromMasterMap);
                // 是否待停用&待停用日期合法性检查
                toBeDisableCheck(extendedDataEntity);
                // 上级组织检查
                parentOrgCheck(extendedDataEntity,
                        disableParentOrgIdSet,applyingParentOrgIdSet);
            }
        }
        // 上级组织启用检查
        parentIsEnabledCheck(extendedDataEntities);
        // Must stay last so that reasons added by parentIsEnabledCheck are included and each
        // record is saved once with its complete text.
        writeFailReason();
    }

    /**
     * 是否存在编辑组织的权限
     * @param hasHrOrgResult 操作组织权限集
     * @param extendedDataEntity 被提交的数据包实体
     * @param dataEntity 行政组织版本实体
     */
    private void isHasPermHrOrg(HasPermOrgResult hasHrOrgResult, ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity){
        // 所属行政组织
        long orgId = dataEntity.getLong("org.id");
        // When the user holds permission on all organizations the list is never consulted;
        // otherwise the record's org.id must appear in it.
        if (!hasHrOrgResult.hasAllOrgPerm()){
            List<Long> permOrgs = hasHrOrgResult.getHasPermOrgs();
            if (!permOrgs.contains(orgId)){
                // Locale.ROOT makes formatting independent of the server's default locale; %s
                // receives the record's name.
                addErrorMessage(extendedDataEntity,String.format(Locale.ROOT,
                        ResManager.loadKDString("%s的组织体系管理组织不在权限范围内，请检查。",
                                "OrgDiffTempEnableValidator_15","odc-homs-opplugin"),dataEntity.getString("name")));
            }
        }
    }

    /**
     * 名称检查
     * @param extendedDataEntity 被提交的数据包实体
     */
    private void namePatternCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        String name = dataEntity.getString("name");
        // A true result from PatternUtil.valideName is treated as an invalid name.
        if (PatternUtil.valideName(name)) {
            String content = ResManager.loadKDString("名称不允许有特殊的分隔符（!_/\\），请修改;","OrgDiffTempEnableValidator_01","odc-homs-opplugin");
            // Every check records the same text twice: once for changedescription through the map
            // and once as the visible error message.
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
        }
    }
    /**
     * 组织名称是否重复检查
     * @param extendedDataEntity 被提交的数据包实体
     * @param parentOrgExistFromMasterIdSet 上级组织id集
     * @param parentId4NameListFromApplyingMap 上级组织-下级组织名称在途单据map
     * @param parentBoId4AdminOrgFromMasterListMap 正常组织数据
     * @param parentId4NameFromCurListMap 新增组织数据信息
     */
    private void repeatNameCheck(ExtendedDataEntity extendedDataEntity,
                                 Set<Long> parentOrgExistFromMasterIdSet,
                                 Map<Long, List<String>> parentId4NameListFromApplyingMap,
                                 Map<Long, List<DynamicObject>> parentBoId4AdminOrgFromMasterListMap,
                                 Map<Long, List<String>> parentId4NameFromCurListMap) {

        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        DynamicObject parentOrgDyn = dataEntity.getDynamicObject("parentorg");
        Date establishmentDate = dataEntity.getDate("establishmentdate");
        // Without a parent or an establishment date there is nothing to compare against, so the
        // record passes the duplicate-name check without a message.
        if (Objects.isNull(parentOrgDyn) || Objects.isNull(establishmentDate)) {
            return;
        }
        long parentOrgId = parentOrgDyn.getLong("id");
        String name = dataEntity.getString("name");

        // The pending-bill and master-data comparisons apply only when the parent exists in master
        // data; a parent that exists only in this batch is compared just against current batch
        // names further down.
        if (parentOrgExistFromMasterIdSet.contains(parentOrgId)) {
            List<String> nameList = parentId4NameListFromApplyingMap.get(parentOrgId);
            // List.contains uses String.equals, so only an exact, case-sensitive name match counts
            // as a duplicate.
            if (!CollectionUtils.isEmpty(nameList) && nameList.contains(name)) {
                String content = ResManager.loadKDString("在途单据中，同一上级行政组织存在同名行政组织，请修改;","OrgDiffTempEnableValidator_02","odc-homs-opplugin");
                appendFailReason(id, content);
                addErrorMessage(extendedDataEntity, content);
            }

            // Each master organization under the same parent whose bsled is after the new
            // establishment date counts as a conflict. For example, a sibling valid until one day
            // after establishment conflicts, while one whose bsled equals the establishment date
            // does not, because Date.after is strict.
            List<DynamicObject> adminOrgList = parentBoId4AdminOrgFromMasterListMap.get(parentOrgId);
            if (!CollectionUtils.isEmpty(adminOrgList)) {
                // A message is added for every conflicting record, so two overlapping siblings put
                // the same text into the failure map twice.
                for(DynamicObject adminOrg: adminOrgList) {
                    Date bsled = adminOrg.getDate("bsled");
                    if (bsled.after(establishmentDate)) {
                        String content = ResManager.loadKDString("在上级组织中已存在同名组织，请修改;","OrgDiffTempEnableValidator_03","odc-homs-opplugin");
                        appendFailReason(id, content);
                        addErrorMessage(extendedDataEntity, content);
                    }
                }

            }
        }

        // This comparison against names from the current batch runs whether or not the parent
        // exists in master data.
        List<String> nameList = parentId4NameFromCurListMap.get(parentOrgId);
        boolean isRepeat = !CollectionUtils.isEmpty(nameList) && nameList.contains(name);
        if (isRepeat) {
            String content = ResManager.loadKDString("在上级组织中已存在同名组织，请修改;","OrgDiffTempEnableValidator_03","odc-homs-opplugin");
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
        }

    }

    /**
     * 获取在途停用单据的上级组织
     * @param extendedDataEntities 被提交的数据包
     * @return 在途停用单据的上级组织id集
     */
    private Set<Long> getApplyingParentOrgIdSet(ExtendedDataEntity[] extendedDataEntities) {
        // Parent ids are gathered from the batch again, with the same filter as in validate, so
        // records without a parent contribute nothing.
        Set<Long> parentOrgId = Arrays.stream(extendedDataEntities)
                .filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg")))
                .map(ex -> ex.getDataEntity().getLong("parentorg.id"))
                .collect(Collectors.toSet());
        HRBaseServiceHelper orgBatchChgBillHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Only bills whose billstatus is B or D count as pending for this check.
        QFilter auditStatusFilter = new QFilter("billstatus", "in", Arrays.asList("B", "D"));
        DynamicObject[] orgBatchChgBillDyns = orgBatchChgBillHelper.query("id", new QFilter[]{auditStatusFilter});
        // If no bill matches, the billid filter gets an empty set.
        Set<Long> applyingBillIdSet = Arrays.stream(orgBatchChgBillDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());

        HRBaseServiceHelper batchOrgEntityHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter applyingBillFilter = new QFilter("billid", "in", applyingBillIdSet);
        // 变更类型：停用
        QFilter changeTypeFilter = new QFilter("changetype", "in", OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE);
        QFilter parentIdFilter = new QFilter("adminorg.boid", "in", parentOrgId);
        // Rows must satisfy all three filters: belong to a pending bill, target one of the batch's
        // parents, and carry the given change type.
        DynamicObject[] batchOrgEntityDyns = batchOrgEntityHelper.query("id, adminorg.boid", new QFilter[]{applyingBillFilter, parentIdFilter, changeTypeFilter});
        // parentOrgCheck compares these adminorg.boid values directly with parentorg.id.
        return Arrays.stream(batchOrgEntityDyns).map(dyn -> dyn.getLong("adminorg.boid")).collect(Collectors.toSet());
    }

    /**
     * 获取被提交的数据包中已停用的上级组织
     * @param extendedDataEntities 被提交的数据包
     * @return 已停用的上级组织id集
     */
    private Set<Long> getDisableParentOrgIdSet(ExtendedDataEntity[] extendedDataEntities) {
        Set<Long> parentOrgId = Arrays.stream(extendedDataEntities)
                .filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg")))
                .map(ex -> ex.getDataEntity().getLong("parentorg.id"))
                .collect(Collectors.toSet());
        // 查询已停用的上级组织id集
        QFilter idFilter = new QFilter("id","in", parentOrgId);
        // Only rows whose enable is "0" are returned.
        QFilter enableFilter = new QFilter("enable", "in", "0");
        // Restricting to the current version means an older disabled version of an enabled parent
        // is not reported.
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        HRBaseServiceHelper adminOrgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] disableParentOrgDyns = adminOrgDetailHelper.query("id", new QFilter[]{idFilter, enableFilter, isCurrentVersionFilter});
        // Returns the ids of matching haos_adminorgdetail rows, which are the parent ids from the
        // batch that passed both filters.
        return Arrays.stream(disableParentOrgDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 上级组织检查
     * @param extendedDataEntity 被提交的数据包实体
     * @param disableParentOrgIdSet 已停用的上级组织id集
     * @param applyingParentOrgIdSet 在途停用的上级组织id集
     */
    private void parentOrgCheck(ExtendedDataEntity extendedDataEntity,
                                Set<Long> disableParentOrgIdSet,
                                Set<Long> applyingParentOrgIdSet) {
        long id = extendedDataEntity.getDataEntity().getLong("id");
        DynamicObject parentOrgDyn = extendedDataEntity.getDataEntity().getDynamicObject("parentorg");
        // A record without a parent passes this check; parentIsEnabledCheck only handles parents
        // found in the structure table.
        if (Objects.nonNull(parentOrgDyn)) {
            long parentOrgId = parentOrgDyn.getLong("id");
            if (disableParentOrgIdSet.contains(parentOrgId)) {
                String content = ResManager.loadKDString("上级行政组织已停用组织，请修改;","OrgDiffTempEnableValidator_05","odc-homs-opplugin");
                appendFailReason(id, content);
                addErrorMessage(extendedDataEntity, content);
            }

            // Checked independently of the disabled test above, so one parent can produce both
            // messages.
            if (applyingParentOrgIdSet.contains(parentOrgId)) {
                String content = ResManager.loadKDString("上级行政组织在在途禁用单据中，请修改;","OrgDiffTempEnableValidator_06","odc-homs-opplugin");
                appendFailReason(id, content);
                addErrorMessage(extendedDataEntity, content);
            }
        }
    }

    /**
     * 是否待停用—待停用日期合法性检查
     * @param extendedDataEntity 被提交的数据包实体
     */
    private void toBeDisableCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        boolean toBeDisableFlag = dataEntity.getBoolean("tobedisableflag");
        Date toBeDisableDate = dataEntity.getDate("tobedisabledate");
        // Flag and date must agree: a true flag needs a date and a false flag must have none; the
        // other two combinations pass without a message.
        if (toBeDisableFlag && Objects.isNull(toBeDisableDate)) {
            String content = ResManager.loadKDString("是否待停用为“是”，待停用日期必填，请修改;","OrgDiffTempEnableValidator_07","odc-homs-opplugin");
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
        } else if (!toBeDisableFlag && Objects.nonNull(toBeDisableDate)) {
            String content = ResManager.loadKDString("是否待停用为“否”，待停用日期为空，请修改;","OrgDiffTempEnableValidator_08","odc-homs-opplugin");
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
        }
    }

    /**
     * 组织层级模型检查
     * @param extendedDataEntity 被提交的数据包实体
     * @param id4ParentOrgTypeStdIdMap 上级组织-使用的行政组织类型模型
     * @param id4OrgTypeStdIdFromMasterMap 上级组织-使用的行政组织类型模型（从正式数据）
     */
    private void orgLevel4ModelCheck(ExtendedDataEntity extendedDataEntity,
                                     Map<Long, Long> id4ParentOrgTypeStdIdMap,
                                     Map<Long, Long> id4OrgTypeStdIdFromMasterMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        String enable = dataEntity.getString("parentorg.enable");
        DynamicObject adminOrgTypeDyn = dataEntity.getDynamicObject("adminorgtype");
        adminOrgTypeDyn.getLong("adminorgtypestd.id");
        // 上级组织未启用
        if (HRStringUtils.equals("0", enable)) {
            // Unlike the master map, this map is keyed by the record's own id, not the parent id.
            // A missing or zero standard id is reported and ends the check for this record.
            Long parentOrgTypeStdId = id4ParentOrgTypeStdIdMap.get(id);
            if (parentOrgTypeStdId == null || parentOrgTypeStdId == 0) {
                String content = ResManager.loadKDString("上级组织的行政组织类型未填写，请修改;","OrgDiffTempEnableValidator_09","odc-homs-opplugin");
                appendFailReason(id, content);
                addErrorMessage(extendedDataEntity, content);
                return;
            }
        } else {
            // 上级组织类型模型从正式数据中获取
            long parentOrgId = dataEntity.getLong("parentorg.id");
            Long parentOrgTypeStdId = id4OrgTypeStdIdFromMasterMap.get(parentOrgId);
        }
    }

    /**
     * 写入失败的原因
     */
    private void writeFailReason() {
        // Loads only records that have a stored reason, so records without failures keep their
        // current changedescription.
        HRBaseServiceHelper orgDiffTempHelper = new HRBaseServiceHelper("homs_orgdifftemp");
        Set<Long> idSet = id4FailureReasonMap.keySet();
        QFilter idFilter = new QFilter("id", "in", idSet);
        DynamicObject[] orgDiffTempDyns = orgDiffTempHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
        for (DynamicObject orgDiffTempDyn : orgDiffTempDyns) {
            long id = orgDiffTempDyn.getLong("id");
            String content = id4FailureReasonMap.get(id);
            // Replaces the whole changedescription with the concatenated reasons rather than
            // appending to it.
            orgDiffTempDyn.set("changedescription", content);
        }
        // All updated records are saved together in one call after the loop.
        orgDiffTempHelper.save(orgDiffTempDyns);
    }

    /**
     * 必填字段检查
     * @param extendedDataEntity 被提交的数据包实体
     * @return 是否全部必填已填写
     */
    private boolean requiredCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        boolean isPass = true;
        StringBuilder errorField = new StringBuilder();
        for (IDataEntityProperty property : properties) {
            String fieldCode = property.getName();
            if (requiredFieldsList.contains(fieldCode)) {
                Object fieldValue = dataEntity.get(fieldCode);
                // A value is missing when it is null or an empty string. Any other non-null value,
                // such as a referenced object or a date, counts as filled.
                if ( (fieldValue instanceof String && HRStringUtils.isEmpty((String) fieldValue)) || Objects.isNull(fieldValue)) {
                    isPass = false;
                    // The message shows the label from OrgDiffTempRequiredEnum, not the property
                    // code.
                    String fieldName = OrgDiffTempRequiredEnum.getFieldNameByFieldCode(fieldCode);
                    errorField.append(fieldName).append(",");
                }
            }
        }
        // 将失败原因进行拼接
        if (errorField.length() > 0) {
            // Drops the trailing comma. Example: with name and bsed empty the builder holds
            // "label1,label2,", which becomes "label1,label2" before formatting.
            errorField.deleteCharAt(errorField.length() - 1);
            String content = String.format(ResManager.loadKDString("有内容未按要求填写：%s;","OrgDiffTempEnableValidator_12","odc-homs-opplugin"), errorField.toString());
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
        }
        // False exactly when at least one listed property is missing, matching the message above.
        return isPass;
    }

    /**
     * 是否启用-上级组织启用检查
     * @param extendedDataEntities 被提交的数据包
     */
    private void parentIsEnabledCheck(ExtendedDataEntity[] extendedDataEntities) {
        // id 集（当前要提交的组织）
        Set<Long> idSet = Arrays.stream(extendedDataEntities)
                .map(ex -> ex.getDataEntity().getLong("id"))
                .collect(Collectors.toSet());
        // 获取拓扑结构表信息
        HRBaseServiceHelper orgDiffStructHelper = new HRBaseServiceHelper("homs_orgdiffstruct");
        // Structure rows for the submitted organizations, ordered by level ascending.
        QFilter idFilter = new QFilter("adminorg", "in", idSet);
        DynamicObject[] orgDiffStructDyns = orgDiffStructHelper.query("id, adminorg, parentorg, level",
                new QFilter[]{idFilter},
                "level asc");
        // 上级组织-是否启用
        Map<Long, String> parentOrgId4EnableMap = Maps.newHashMapWithExpectedSize(orgDiffStructDyns.length);
        // Maps each parent id to its enable value. When several children share a parent, later
        // rows overwrite earlier ones with the same parent's value.
        for (DynamicObject orgDiffStructDyn : orgDiffStructDyns) {
            if (Objects.nonNull(orgDiffStructDyn.getDynamicObject("parentorg"))) {
                parentOrgId4EnableMap.put(orgDiffStructDyn.getLong("parentorg.id"), orgDiffStructDyn.getString("parentorg.enable"));
            }
        }

        // 组织id-被提交的数据包实体（被提交组织）map
        Map<Long, ExtendedDataEntity> id4ExtendedDataEntityMap = Arrays.stream(extendedDataEntities)
                .collect(Collectors.toMap(ex -> ex.getDataEntity().getLong("id"), dyn -> dyn));
        // Example: child C under parent P, and P's enable is "0". If P is not submitted, C fails.
        // If P is submitted and has no error, C passes because P is enabled in the same operation.
        // If P already has a failure reason, or an error such as the permission check's, which
        // stores none, C fails too.
        for (DynamicObject orgDiffStructDyn : orgDiffStructDyns) {
            long adminOrgId = orgDiffStructDyn.getLong("adminorg.id");
            DynamicObject parentOrg = orgDiffStructDyn.getDynamicObject("parentorg");
            if (Objects.nonNull(parentOrg)) {
                long parentOrgId = parentOrg.getLong("id");
                String enable = parentOrgId4EnableMap.get(parentOrgId);
                // 不在本次提交的数据包，或者之前已经检查出不通过的
                boolean flag = !idSet.contains(parentOrgId) || id4FailureReasonMap.containsKey(parentOrgId)
                        || getValidateResult().getAllErrorInfo().stream().anyMatch(error -> Objects.equals(error.getPkValue(), parentOrgId));
                // A parent with no entry in the map gives a null enable, which never equals "0",
                // so its child is never flagged here.
                if (HRStringUtils.equals(enable, "0") && flag) {
                    // The structure row's adminorg.id is used to find the submitted record that
                    // receives the message.
                    ExtendedDataEntity extendedDataEntity = id4ExtendedDataEntityMap.get(adminOrgId);
                    String content = ResManager.loadKDString("启用失败，请先启用上级行政组织。","OrgDiffTempEnableValidator_13","odc-homs-opplugin");
                    appendFailReason(adminOrgId, content);
                    addErrorMessage(extendedDataEntity, content);
                }
            }
        }
    }

    /**
     * 是否已启用检查
     * @param extendedDataEntity 被提交的数据包实体
     * @return 未启用返回true，已启用返回false
     */
    private boolean enableCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        String enable = dataEntity.getString("enable");
        // Only the exact value "1" counts as already enabled; any other value, null included, lets
        // the record go on to the later checks.
        if (HRStringUtils.equals(enable, "1")) {
            String content = ResManager.loadKDString("所选行政组织已启用，无需再次启用。","OrgDiffTempEnableValidator_14","odc-homs-opplugin");
            appendFailReason(id, content);
            addErrorMessage(extendedDataEntity, content);
            return false;
        }
        return true;
    }

    /**
     * 将失败原因添加到map中
     * @param id key
     * @param content 失败原因
     */
    private void appendFailReason(Long id, String content) {
        // Texts are joined with no separator, so each message supplies its own ending punctuation.
        // For example, "A;" followed by "B;" is stored as "A;B;".
        String contentFromMap = id4FailureReasonMap.get(id);
        // A null or empty stored value is treated as having no reason yet, so the new text
        // replaces it.
        if (HRStringUtils.isEmpty(contentFromMap)) {
            id4FailureReasonMap.put(id, content);
        } else {
            contentFromMap = contentFromMap + content;
            id4FailureReasonMap.put(id, contentFromMap);
        }
    }
}
