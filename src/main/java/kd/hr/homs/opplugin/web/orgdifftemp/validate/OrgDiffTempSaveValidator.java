/*
 * Validates admin-organization difference-pool records before save by adding error messages to
 * failing records rather than throwing. validate() first loads batch-wide lookups once. These are
 * the parent-org name lists from pending bills, master data, the current page and the import temp
 * table (skipped when the system parameter waives name uniqueness), the batch's parent links for
 * cycle detection, the disabled org ids and the user's two permission scopes. It then walks each
 * record: permission checks come first and end the whole validation on failure, then base-data
 * use-range checks run, then the status decides between a single rejection and the full set of
 * field checks, all of which read the shared lookups.
 */
package kd.hr.homs.opplugin.web.orgdifftemp.validate;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.haos.business.domain.common.service.impl.SystemParamHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.orgbatch.repository.OrgBatchBillCheckHelper;
import kd.hr.homs.business.domain.orgdifftemp.service.OrgDiffTempHelper;
import kd.hr.homs.business.domain.orgfast.models.CycleOrgBean;
import kd.hr.homs.business.utils.OrgDiffPermHelper;
import kd.hr.homs.business.utils.PatternUtil;
import kd.hr.homs.common.constants.orgdifftemp.OrgDiffTempConstants;

/**
 * description: 行政组织差异池保存效验器
 */
public class OrgDiffTempSaveValidator extends AbstractValidator implements OrgDiffTempConstants {
    @SuppressWarnings("unchecked")
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // Distinct parent-org ids of records that have a parent; records with an empty parent are
        // filtered out before the id is read, so they add nothing to the lookups built from this
        // set.
        Set<Long> parentOrgIdSet = Arrays.stream(extendedDataEntities).filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg"))).map(ex -> ex.getDataEntity().getLong("parentorg.id")).collect(Collectors.toSet());
        // 每个单据的id对应的ExtendedDataEntity
        Map<Long, ExtendedDataEntity> id4ExMap = Arrays.stream(extendedDataEntities).collect(Collectors.toMap(ex -> ex.getDataEntity().getLong("id"), ex -> ex));
        // When this parameter is true, the five name lookups below stay null and repeatNameCheck
        // is never called, so the nulls are never read.
        boolean ignoreOrgNameUnique = SystemParamHelper.getIgnoreOrgNameUniqueParameter();
        Set<Long> parentOrgExistFromMasterIdSet = null;
        Map<Long, List<String>> parentId4NameListFromApplyingMap = null;
        Map<Long, List<DynamicObject>> parentBoId4AdminOrgFromMasterListMap = null;
        Map<Long, List<String>> parentId4NameFromCurListMap = null;
        Map<Long, List<String>> parentId4NameListFromTempMap = null;
        if (!ignoreOrgNameUnique) {
            // 获取在主数据中存在的上级行政组织id集合
            parentOrgExistFromMasterIdSet = OrgDiffTempHelper.getParentOrgExistFromMasterIdSet(parentOrgIdSet);
            // 获取单据中的上级行政组织id相同的行政组织名称集合
            parentId4NameListFromApplyingMap = OrgDiffTempHelper.getParentId4NameListFromApplyingMap(parentOrgExistFromMasterIdSet);
            // 获取主数据中上级行政组织相同行政组织集合
            parentBoId4AdminOrgFromMasterListMap = OrgDiffTempHelper.getParentBoId4AdminOrgFromMasterListMap(extendedDataEntities, parentOrgIdSet);
            // 获取当前页面下上级行政组织相同的行政组织名称集合
            parentId4NameFromCurListMap = OrgDiffTempHelper.getParentId4NameListFromCurMap(extendedDataEntities, parentOrgIdSet);
            // Unlike the three lookups above, this one is built from the records alone, without
            // the parent-id set.
            parentId4NameListFromTempMap = OrgDiffTempHelper.getParentId4NameListFromTempMap(extendedDataEntities);
        }
        // @adminOrgType对应的@adminOrgTypeStd
        OrgDiffTempHelper.getId4AdminOrgTypeStdIdMap(extendedDataEntities);
        // orgId对应表单数据
        Map<Long, List<CycleOrgBean>> orgIdNodesMap = OrgDiffTempHelper.getOrgId4NodesMap(extendedDataEntities);
        //adminOrg对应的adminOrgTypeStd
        this.getAdminOrgId4StdIdMap(extendedDataEntities);
        // 当前被禁用的行政组织id集合
        List<Long> disableOrgIdList = getDisableOrgIdList();
        // 当前用户拥有的有权限的行政组织
        HasPermOrgResult hasPermOrg = OrgDiffPermHelper.getHasPermOrg();
        // 获取当前有权限的人力云组织范围
        HasPermOrgResult hasHrOrgResult = OrgPermHelper.getHRPermOrg(RequestContext.get().getCurrUserId(),
                "homs", "homs_orgdifftemp",
                "47150e89000000ac");

        // Per-record checks only add errors; a record can collect several messages from the checks
        // below.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String status = dataEntity.getString("status");
            String enable = dataEntity.getString("enable");
            // 校验有无权限，无权限直接退出校验
            if (!isHasPermOrg(hasPermOrg, extendedDataEntity)) {
                return;
            }
            // Runs only after isHasPermOrg passed, so a record failing both scopes reports just
            // the admin-org permission errors.
            if(!isHasPermHrOrg(hasHrOrgResult,extendedDataEntity,dataEntity)){
                return;
            }

            // 基础资料使用范围校验 需要首先校验
            BASE_DATA_MAP.forEach((k, v) -> baseDataUseRange(extendedDataEntity, k, v));

            // Status "E" and enable "1" each produce one error and skip every field check; only
            // records passing both reach the else branch.
            if ("E".equals(status)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("已启用的行政组织不允许修改，请检查",
                        "OrgDiffTempSaveValidator_01", "odc-homs-opplugin"));
            }
            // 当前行政组织存在于行政组织
            else if ("1".equals(enable)) {
                addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("%1$s/%2$s，在行政组织中已存在，请检查。",
                        "OrgDiffTempSaveValidator_02", "odc-homs-opplugin"),
                        extendedDataEntity.getDataEntity().getString("number"),
                        extendedDataEntity.getDataEntity().getString("name")));
            } else {
                // Field checks run in this order and each adds its own error independently; name
                // checks come first, and the repeat-name check needs the lookups loaded above.
                namePatternCheck(extendedDataEntity);
                if (!ignoreOrgNameUnique) {
                    repeatNameCheck(extendedDataEntity, parentOrgExistFromMasterIdSet, parentId4NameListFromApplyingMap,
                            parentBoId4AdminOrgFromMasterListMap, parentId4NameFromCurListMap, parentId4NameListFromTempMap);
                }
                toBeDisableCheck(extendedDataEntity);
                parentOrgCheck(extendedDataEntity, disableOrgIdList);
                fieldFillInByOrgTypeCheck(extendedDataEntity);
                countryToCityCheck(extendedDataEntity);
                establishmentDateCheck(extendedDataEntity);
                indexCheck(extendedDataEntity);
                cycleCheck(extendedDataEntity, orgIdNodesMap);
            }
        }
    }

    /**
     * Passes any org when the user has full HR-org permission; otherwise the record's org id must
     * be in the permitted list. For example, org 100 against permitted [100, 200] passes, while
     * org 300 gets the error and false, which makes validate return.
     */
    private boolean isHasPermHrOrg(HasPermOrgResult hasHrOrgResult, ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {

        long orgId = dataEntity.getLong("org.id");
        if (!hasHrOrgResult.hasAllOrgPerm()) {
            List<Long> permOrgs = hasHrOrgResult.getHasPermOrgs();
            if (!permOrgs.contains(orgId)) {
                addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("组织体系管理组织“%s”不在用户权限范围内，请修改。",
                        "OrgDiffTempSaveValidator_23", "odc-homs-opplugin"), dataEntity.getString("org.name")));
                return false;
            }
        }

        return true;
    }

    /**
     * Checks that the base-data value held in fieldName lies in the use range of the record's org.
     * It asks BaseDataServiceHelper for the entityName filter under that org, loads every matching
     * id and adds an error when the chosen id is not among them. An empty value or an id of 0 is
     * skipped. The query runs once per record and map entry.
     */
    private void baseDataUseRange(ExtendedDataEntity extendedDataEntity, String entityName, String fieldName) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject baseData = dataEntity.getDynamicObject(fieldName);
        if (baseData == null) {
            return;
        }
        long id = baseData.getLong("id");
        if (id == 0) {
            return;
        }
        DynamicObject org = dataEntity.getDynamicObject("org");
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityName, org.getLong("id"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        // A null filter is replaced by an empty filter array, so every record of entityName is
        // loaded and compared.
        DynamicObject[] objects = helper.queryOriginalArray("id", filter == null ? new QFilter[0] : filter.toArray());
        Set<Long> idSet = Arrays.stream(objects).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        if (!idSet.contains(id)) {
            String baseDataName = baseData.getDynamicObjectType().getDisplayName().getLocaleValue();
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("%1$s：%2$s，不在组织体系管理组织“%3$s”的使用范围，请检查。",
                    "OrgDiffTempSaveValidator_24", "odc-homs-opplugin",
                    baseDataName, baseData.getString("name"), org.getString("name")));
        }
    }


    /**
     * Returns ids of current-version admin-org detail rows whose enable field is "0";
     * parentOrgCheck treats a parent in this list as disabled in master data.
     */
    private List<Long> getDisableOrgIdList() {
        // 行政组织明细数据
        HRBaseServiceHelper adminOrgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter enableFilter = new QFilter("enable", "=", "0");
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        DynamicObject[] adminOrgDetailDyns = adminOrgDetailHelper.query("id", new QFilter[]{enableFilter, isCurrentVersionFilter});
        // 当前被禁用的行政组织id集合
        List<Long> disableOrgIdList = Arrays.stream(adminOrgDetailDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        return disableOrgIdList;
    }

    /**
     * 判断有无权限，无权限直接退出校验
     *
     * @param hasPermOrg
     * @param extendedDataEntity
     */
    private boolean isHasPermOrg(HasPermOrgResult hasPermOrg, ExtendedDataEntity extendedDataEntity) {
        // Full permission skips both membership tests below.
        if (hasPermOrg.hasAllOrgPerm()) {
            return true;
        }
        // The record and its parent are tested separately and both errors can be added. For
        // example, a permitted record under an unpermitted parent gets one error and returns
        // false.
        boolean flag = true;
        long id = extendedDataEntity.getDataEntity().getLong("id");
        long parentOrgId = extendedDataEntity.getDataEntity().getLong("parentorg.id");
        List<Long> hasPermOrgs = hasPermOrg.getHasPermOrgs();
        if (!hasPermOrgs.contains(id)) {
            addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("行政组织“%s”不在用户权限范围内，请修改。",
                    "OrgDiffTempSaveValidator_03", "odc-homs-opplugin"),
                    extendedDataEntity.getDataEntity().getString("name")));
            flag = false;
        }
        if (!hasPermOrgs.contains(parentOrgId)) {
            addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("上级行政组织“%s”不在用户权限范围内，请修改。",
                    "OrgDiffTempSaveValidator_04", "odc-homs-opplugin"),
                    extendedDataEntity.getDataEntity().getString("parentorg.name")));
            flag = false;
        }
        return flag;
    }


    /**
     * 列表单据上级行政组织类型对应的标准行政组织类型id
     *
     * @param extendedDataEntities
     * @return
     */
    private Map<Long, Long> getAdminOrgId4StdIdMap(ExtendedDataEntity[] extendedDataEntities) {
        // 表单中非空的上级行政组织类型id集合
        Set<Long> parentOrgTypeIds = Arrays.stream(extendedDataEntities).filter(ex -> Objects.nonNull(ex.getDataEntity().getDynamicObject("parentorg.adminorgtype"))).map(ex -> ex.getDataEntity().getLong("parentorg.adminorgtype.id")).collect(Collectors.toSet());
        // Ids of the parent orgs' admin-org types, with empty types left out, used to restrict the
        // type query below.
        QFilter idFilter = new QFilter("id", "in", parentOrgTypeIds);
        // 行政组织类型数据
        HRBaseServiceHelper adminOrgTypeHelper = new HRBaseServiceHelper("haos_adminorgtype");
        DynamicObject[] adminOrgTypeDyns = adminOrgTypeHelper.query("id, adminorgtypestd", new QFilter[]{idFilter});
        // Maps each admin-org type id to its adminorgtypestd id.
        return Arrays.stream(adminOrgTypeDyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("adminorgtypestd.id")));
    }

    /**
     * 排序号范围校验
     *
     * @param extendedDataEntity
     */
    public void indexCheck(ExtendedDataEntity extendedDataEntity) {
        // An empty index defaults to 0, which passes the range test below, since only values below
        // 0 or above 99999 are rejected.
        int index = 0;
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        if (dataEntity.get("index") != null) {
            index = extendedDataEntity.getDataEntity().getInt("index");
        }
        if (index < 0 || index > 99999) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("排序号只能填写1-99999之间的整数， 请修改。",
                    "OrgDiffTempSaveValidator_05", "odc-homs-opplugin"));
        }
    }


    /**
     * 上级行政组织校验
     *
     * @param extendedDataEntity
     * @param disableOrgIdList
     */
    private void parentOrgCheck(ExtendedDataEntity extendedDataEntity, List<Long> disableOrgIdList) {
        // 当前单据id
        long id = extendedDataEntity.getDataEntity().getLong("id");
        // 上级行政组织
        DynamicObject parentOrgDyn = extendedDataEntity.getDataEntity().getDynamicObject("parentorg");
        // A record without a parent has none of these to check.
        if (Objects.isNull(parentOrgDyn)) {
            return;
        }
        // Checks run in this order: frozen parent, disabled parent, self as parent, parent type
        // missing. The first two return early, so at most one of them is reported, while the last
        // two can both be reported.
        Boolean parentOrgIsFreeze = extendedDataEntity.getDataEntity().getBoolean("parentorg.isfreeze");
        long parentOrgId = parentOrgDyn.getLong("id");
        if (parentOrgIsFreeze) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("上级行政组织已封存，请修改。",
                    "OrgDiffTempSaveValidator_25", "odc-homs-opplugin"));
            return;
        }
        if (disableOrgIdList.contains(parentOrgId)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("上级行政组织在主数据中已经被禁用，请修改。",
                    "OrgDiffTempSaveValidator_08", "odc-homs-opplugin"));
            return;
        }
        // A record naming its own id as parent is rejected here; longer loops are left to
        // cycleCheck.
        if (id == parentOrgId) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("上级组织不能填写当前组织，请修改。",
                    "OrgDiffTempSaveValidator_09", "odc-homs-opplugin"));
        }
        // A parent in status "C" must already have an admin-org type; parents in any other status
        // pass this test without one.
        String status = parentOrgDyn.getString("status");
        DynamicObject adminOrgTypeDyn = parentOrgDyn.getDynamicObject("adminorgtype");
        if ("C".equals(status) && Objects.isNull(adminOrgTypeDyn)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请先填写上级组织的行政组织类型。",
                    "OrgDiffTempSaveValidator_10", "odc-homs-opplugin"));
        }
    }

    /**
     * 循环层级校验
     *
     * @param extendedDataEntity
     * @param orgIdNodesMap
     */
    private void cycleCheck(ExtendedDataEntity extendedDataEntity, Map<Long, List<CycleOrgBean>> orgIdNodesMap) {
        // Builds a node for this record's id-to-parent link and lets
        // OrgBatchBillCheckHelper.containsCycle follow it through orgIdNodesMap; a non-empty
        // returned deque is taken as a loop, such as choosing one of the org's own subordinates as
        // its parent. Records without a parent are skipped.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long id = dataEntity.getLong("id");
        DynamicObject parentOrgDyn = dataEntity.getDynamicObject("parentorg");
        if (Objects.isNull(parentOrgDyn)) {
            return;
        }
        long parentId = parentOrgDyn.getLong("id");
        CycleOrgBean cycleOrgBean = OrgDiffTempHelper.assembleCurrentCycleOrg(id, parentId);
        Deque<CycleOrgBean> cycleOrgBeans = OrgBatchBillCheckHelper.containsCycle(cycleOrgBean, orgIdNodesMap, false);
        if (!CollectionUtils.isEmpty(cycleOrgBeans)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("不能选择自己的下级行政组织为上级行政组织，请修改。",
                    "OrgDiffTempSaveValidator_11", "odc-homs-opplugin"));
        }
    }

    /**
     * 成立日期不能晚于当前日期
     *
     * @param extendedDataEntity
     */
    private void establishmentDateCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        java.util.Date establishmentdate = dataEntity.getDate("establishmentdate");
        // An empty date passes; otherwise the error is added when HRDateTimeUtils.dayBefore(now,
        // date) holds, rejecting dates later than today.
        if (!HRObjectUtils.isEmpty(establishmentdate) && HRDateTimeUtils.dayBefore(new Date(), establishmentdate)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("成立日期必须早于或等于当前日期，请修改。",
                    "OrgDiffTempSaveValidator_12", "odc-homs-opplugin"));
        }
    }

    /**
     * 根据组织类型校验字段是否填充
     *
     * @param extendedDataEntity
     */
    private void fieldFillInByOrgTypeCheck(ExtendedDataEntity extendedDataEntity) {
        // Resolves the record's admin-org type to an AdminOrgType through its adminorgtypestd id.
        // Only DEPARTMENT has a rule, which forbids filling industrytype; other types, and records
        // without a type, pass unchanged.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject adminOrgTypeDyn = dataEntity.getDynamicObject("adminorgtype");
        if (Objects.nonNull(adminOrgTypeDyn)) {
            long adminOrgTypeStdId = adminOrgTypeDyn.getLong("adminorgtypestd.id");
            AdminOrgType orgType = AdminOrgType.getById(adminOrgTypeStdId);
            switch (orgType) {
                // 当组织类型为部门时, 所属行业不可填
                case DEPARTMENT:
                    shouldNotFillPropCheck(extendedDataEntity, adminOrgTypeDyn, Lists.newArrayList("industrytype"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 指定的属性名称不能填充
     *
     * @param extendedDataEntity
     * @param adminOrgTypeDyn
     * @param propNames
     */
    @SuppressWarnings("unchecked")
    private void shouldNotFillPropCheck(ExtendedDataEntity extendedDataEntity, DynamicObject adminOrgTypeDyn, List<String> propNames) {
        // The property's kind decides the emptiness test: base data must be null and
        // multi-language text must be empty. Properties of any other kind, or names not found on
        // the entity, are not checked.
        for (String propName : propNames) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            IDataEntityProperty property = dataEntity.getDataEntityType().getProperties().get(propName);
            if (property instanceof BasedataProp) {
                DynamicObject basedataDyn = dataEntity.getDynamicObject(propName);
                if (Objects.nonNull(basedataDyn)) {
                    addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("行政组织类型“%1$s”，“%2$s”不可填，请修改。",
                            "OrgDiffTempSaveValidator_13", "odc-homs-opplugin"),
                            adminOrgTypeDyn.getString("name"), property.getDisplayName().getLocaleValue()));
                }
            } else if (property instanceof MuliLangTextProp) {
                String value = dataEntity.getString(propName);
                if (HRStringUtils.isNotEmpty(value)) {
                    addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("行政组织类型“%1$s”，“%2$s”不可填，请修改。",
                            "OrgDiffTempSaveValidator_13", "odc-homs-opplugin"),
                            adminOrgTypeDyn.getString("name"), property.getDisplayName().getLocaleValue()));
                }
            }

        }
    }


    /**
     * 是否待停用校验
     *
     * @param extendedDataEntity
     */
    private void toBeDisableCheck(ExtendedDataEntity extendedDataEntity) {
        // Enforces that the pending-disable flag and date agree. A true flag without a date is
        // rejected. A true flag with a date is compared against the establishment date. A false
        // flag with a date is also rejected. A false flag with no date passes.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        boolean toBeDisableFlag = dataEntity.getBoolean("tobedisableflag");
        Date toBeDisableDate = dataEntity.getDate("tobedisabledate");
        if (toBeDisableFlag && Objects.isNull(toBeDisableDate)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("当“是否待停用“为“是”时，待停用日期为必填字段，请修改。",
                    "OrgDiffTempSaveValidator_14", "odc-homs-opplugin"));
        } else if (toBeDisableFlag && Objects.nonNull(toBeDisableDate)) {
            java.util.Date establishmentdate = dataEntity.getDate("establishmentdate");
            // The error is added when HRDateTimeUtils.dayBefore(toBeDisableDate,
            // establishmentdate) holds, so a disable date earlier than the establishment date is
            // rejected.
            if (HRDateTimeUtils.dayBefore(toBeDisableDate, establishmentdate)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("待停用日期应晚于成立日期，请修改。",
                        "OrgDiffTempSaveValidator_15", "odc-homs-opplugin"));
            }
        } else if (!toBeDisableFlag && Objects.nonNull(toBeDisableDate)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("是否待停用为“否”时，无需填写待停用日期，请修改。",
                    "OrgDiffTempSaveValidator_16", "odc-homs-opplugin"));
        }
    }


    /**
     * 所在城市不属于所在国家判断校验
     *
     * @param extendedDataEntity
     */
    private void countryToCityCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject companyArea = dataEntity.getDynamicObject("companyarea");
        DynamicObject city = dataEntity.getDynamicObject("city");
        // Only compared when both fields are filled; the city's country id must equal the selected
        // country/region id.
        if (Objects.nonNull(companyArea) && Objects.nonNull(city)) {
            long countryId = city.getLong("country.id");
            if (companyArea.getLong("id") != countryId) {
                addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, ResManager.loadKDString("所在城市“%1$s”不属于国家/地区“%2$s”，请修改。",
                        "OrgDiffTempSaveValidator_17", "odc-homs-opplugin"), city.getString("name"), companyArea.getString("name")));
            }
        }
    }


    /**
     * 名称不允许有特殊分隔符
     *
     * @param extendedDataEntity
     */
    private void namePatternCheck(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String name = dataEntity.getString("name");
        // A true result from PatternUtil.valideName is treated as a name containing forbidden
        // separators and is rejected.
        if (PatternUtil.valideName(name)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("名称不允许有特殊的分隔符（!_/\\），请修改。",
                    "OrgDiffTempSaveValidator_18", "odc-homs-opplugin"));
        }
    }


    /**
     * 组织名称重复校验
     *
     * @param extendedDataEntity
     * @param parentOrgExistFromMasterIdSet
     * @param parentId4NameListFromApplyingMap
     * @param parentBoId4AdminOrgFromMasterListMap
     * @param parentId4NameFromCurListMap
     * @param parentId4NameFromTempListMap
     */
    private void repeatNameCheck(ExtendedDataEntity extendedDataEntity,
                                 Set<Long> parentOrgExistFromMasterIdSet,
                                 Map<Long, List<String>> parentId4NameListFromApplyingMap,
                                 Map<Long, List<DynamicObject>> parentBoId4AdminOrgFromMasterListMap,
                                 Map<Long, List<String>> parentId4NameFromCurListMap,
                                 Map<Long, List<String>> parentId4NameFromTempListMap) {
        // Compares the record's name with four sources under the same parent: pending bills and
        // master data (both only when the parent exists in master data), the current page, and the
        // import temp table. Records without a parent or an establishment date skip all four.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject parentOrgDyn = dataEntity.getDynamicObject("parentorg");
        java.util.Date establishmentDate = dataEntity.getDate("establishmentdate");
        if (Objects.isNull(parentOrgDyn) || Objects.isNull(establishmentDate)) {
            return;
        }
        long parentOrgId = parentOrgDyn.getLong("id");
        String name = dataEntity.getString("name");
        // 1.1、与待审批的单据重名校验
        if (parentOrgExistFromMasterIdSet.contains(parentOrgId)) {
            List<String> nameList = parentId4NameListFromApplyingMap.get(parentOrgId);
            if (!CollectionUtils.isEmpty(nameList) && nameList.contains(name)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("在途单据中，同一上级行政组织下存在同名行政组织，请修改。",
                        "OrgDiffTempSaveValidator_19", "odc-homs-opplugin"));
            }
            // 1.2、与主数据中的单据重名校验
            List<DynamicObject> adminOrgList = parentBoId4AdminOrgFromMasterListMap.get(parentOrgId);
            if (!CollectionUtils.isEmpty(adminOrgList)) {
                for (DynamicObject adminOrg : adminOrgList) {
                    java.util.Date bsled = adminOrg.getDate("bsled");
                    // One error is added for each listed master org whose bsled is after the
                    // record's establishment date, so several matching orgs yield repeated
                    // messages.
                    if (bsled.after(establishmentDate)) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("在行政组织主数据中，同一上级行政组织下存在同名的行政组织，请修改。",
                                "OrgDiffTempSaveValidator_20", "odc-homs-opplugin"));
                    }
                }
            }
        }
        //  2、当前页面重名校验
        List<String> nameList = parentId4NameFromCurListMap.get(parentOrgId);
        // An empty or missing list for this parent counts as no duplicate.
        boolean isRepeat = !CollectionUtils.isEmpty(nameList) && nameList.contains(name);
        if (isRepeat) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("在上级组织中已存在同名组织，请修改。",
                    "OrgDiffTempSaveValidator_21", "odc-homs-opplugin"));
        }
        //  3、与导入临时表重名校验
        List<String> nameListFromTemp = parentId4NameFromTempListMap.get(parentOrgId);
        // remove deletes only the first occurrence of the record's own name, so the test below
        // fires only when the name appears at least twice. For example, [Sales, Sales, HR] becomes
        // [Sales, HR] and Sales is still found. The list stays changed in the shared map, so a
        // second Sales record then sees [HR] and passes.
        nameListFromTemp.remove(name);
        if (!CollectionUtils.isEmpty(nameListFromTemp) && nameListFromTemp.contains(name)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("在导入模板中，同一上级存在同名组织，请修改。",
                    "OrgDiffTempSaveValidator_22", "odc-homs-opplugin"));
        }
    }

}
