/*
 * Save check for merge entries that rejects a target or to-be-merged organisation when it is
 * disabled, is disabled elsewhere in this bill, appears in another bill's in-transit disable, has
 * a future version, or carries a conflicting split or merge change in this bill. validate reads
 * the bill id, the newMerge flag and two JSON option values. It then bulk-loads current versions,
 * in-transit bills and future versions, and calls checkOrgValidate once for each target and each
 * to-be-merged organisation. checkOrgValidate reads the billId and isNewMerge fields, so validate
 * must set them before that call.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgProcessBillHelper;
import kd.hr.haos.business.domain.future.AdminOrgFutureHelper;
import kd.hr.haos.business.util.BaseDataUtils;
import kd.hr.haos.business.util.PropertyGetUtils;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织合并单-保存校验器
 * 行政组织合并，停用，拆分并行变动校验
 *
 */
public class OrgMergeValidator extends AbstractHRBizRuleBaseValidator {

    private final String disable_msg = ResManager.loadKDString("行政组织“%1$s”已停用或不存在，请修改。", "AdminOrgChangeValidator_1", "hrmp-haos-opplugin");
    private final String this_bill_disable_msg = ResManager.loadKDString("行政组织“%1$s”在本单已停用，请修改。", "AdminOrgChangeValidator_2", "hrmp-haos-opplugin");
    private final String process_msg = ResManager.loadKDString("行政组织“%1$s”已存在在途单据[单据编号：%2$s]的%3$s中，不允许同时对组织进行多种变动操作。", "AdminOrgChangeValidator_3", "hrmp-haos-opplugin");
    private final String future_msg = ResManager.loadKDString("行政组织“%1$s”有未来%2$s的待生效数据，需要将未来生效的数据撤销后才可调整。", "AdminOrgChangeValidator_4", "hrmp-haos-opplugin");
    private final String future_disable_msg = ResManager.loadKDString("行政组织“%1$s”在未来%2$s会停用，不允许调整。", "AdminOrgChangeValidator_5", "hrmp-haos-opplugin");
    private final String this_bill_split_msg = ResManager.loadKDString("行政组织“%1$s”已存在组织拆分变动中，不允许同时对组织进行合并拆分。", "AdminOrgChangeValidator_6", "hrmp-haos-opplugin");
    private final String this_bill_merge_msg = ResManager.loadKDString("行政组织“%1$s”已存在组织合并中，同一个组织在一个申请单中只能做一次合并。", "AdminOrgChangeValidator_7", "hrmp-haos-opplugin");
    /**
     * True only when the newMerge option equals the string "true"; any other value, including the
     * empty default, is treated as an existing merge.
     */
    private boolean isNewMerge;
    /**
     * Set to 0 when the option is empty, so every in-transit bill with a real id counts as another
     * bill.
     */
    private long billId;

    @Override
    public void validate() {
        String billIdStr = this.getOption().getVariableValue("OP_BILL_ID_KEY", "0");
        billId = HRStringUtils.isNotEmpty(billIdStr) ? Long.parseLong(billIdStr) : 0L;
        Set<Long> orgBoIds = Sets.newHashSetWithExpectedSize(16);
        String newMerge = this.getOption().getVariableValue("newMerge", "");
        isNewMerge = "true".equals(newMerge);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataDy = dataEntity.getDataEntity();
            // 调整后组织
            orgBoIds.add(PropertyGetUtils.getDyBdPropId(dataDy, "targetorg"));
            // 待合并组织
            DynamicObjectCollection toBeMergeOrgDys = dataDy.getDynamicObjectCollection("tobemergeorg");
            for (DynamicObject toBeMergeOrgEntry : toBeMergeOrgDys) {
                DynamicObject toBeMergeOrg = toBeMergeOrgEntry.getDynamicObject("fbasedataid");
                orgBoIds.add(toBeMergeOrg.getLong("boid"));
            }
        }
        // 变动类型
        Map<Long, DynamicObject> changeTypeMap = BaseDataUtils.getBaseDataMap("haos_orgchangetype");
        // 获取组织当前版本
        DynamicObject[] orgDbDys = OrgRepository.getInstance().loadCurrentVersionOrgDys(orgBoIds);
        // 获取当前单据所有的组织和变动类型
        String thisBillAllDataStr = this.getOption().getVariableValue("OP_VALIDATOR_BILL_ORG_ALL_CHANGE_ORG_KEY", "");
        // Keyed by boid; an organisation missing from this map is later skipped by
        // checkOrgValidate and gets no error.
        Map<Long, DynamicObject> orgDbMap = Arrays.stream(orgDbDys).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        // 本单停用组织
        String thisBillDisableOrgIdStr = this.getOption().getVariableValue("OP_VALIDATOR_BILL_ORG_DISABLE_KEY", "");
        // The option holds a JSON array of longs, for example [101,102]; an empty option gives an
        // empty set, so no organisation counts as disabled in this bill.
        Set<Long> thisBillToBeDisableOrgIdSet = HRStringUtils.isEmpty(thisBillDisableOrgIdStr) ? Sets.newHashSet() : Sets.newHashSet(JSON.parseArray(thisBillDisableOrgIdStr, Long.class));
        // 查询在途单据
        List<OrgBatchCheckDto> orgBatchCheckDtoList = AdminOrgProcessBillHelper.queryBillOrgList();
        // Grouped by organisation boid so that checkOrgValidate can read all in-transit bills of
        // one organisation with a single lookup.
        Map<Long, List<OrgBatchCheckDto>> processMap = orgBatchCheckDtoList.stream().collect(Collectors.groupingBy(OrgBatchCheckDto::getOrgBoId));
        // 未来生效版本
        Map<Long, DynamicObject> futureMap = AdminOrgFutureHelper.queryExistFutureVersionBoByBoIdList(orgBoIds);
        // 本单所有组织的变动类型
        JSONObject thisBillAllData = null;
        if (HRStringUtils.isNotEmpty(thisBillAllDataStr)) {
            // Expected shape: an object whose keys are organisation boids as strings and whose
            // values are arrays of change type ids; checkOrgValidate reads it per organisation.
            thisBillAllData = JSONObject.parseObject(thisBillAllDataStr);
        }
        // 校验组织及变动类型
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dataDy = dataEntity.getDataEntity();
            // 调整后组织
            DynamicObject targetOrgVersionDy = dataDy.getDynamicObject("targetorg");
            if (targetOrgVersionDy != null) {
                long targetOrgBoId = targetOrgVersionDy.getLong("boid");
                // Only the target organisation is checked against this bill's disable set.
                checkOrgValidate(dataEntity, orgDbMap, targetOrgBoId, thisBillToBeDisableOrgIdSet, processMap, futureMap, thisBillAllData, changeTypeMap);
            }
            // 待合并组织
            DynamicObjectCollection toBeMergeOrgDys = dataDy.getDynamicObjectCollection("tobemergeorg");
            for (DynamicObject toBeMergeOrgEntry : toBeMergeOrgDys) {
                DynamicObject toBeMergeOrg = toBeMergeOrgEntry.getDynamicObject("fbasedataid");
                long orgBoId = toBeMergeOrg.getLong("boid");
                // An empty set is passed for to-be-merged organisations, so a disable in this bill
                // is never reported for them here.
                checkOrgValidate(dataEntity, orgDbMap, orgBoId, Sets.newHashSetWithExpectedSize(0), processMap, futureMap, thisBillAllData, changeTypeMap);
            }
        }
    }

    /**
     * Adds every applicable error for one organisation to the entity. The checks are independent,
     * so one organisation can produce several messages. It returns silently when the organisation
     * has no current version.
     */
    private void checkOrgValidate(ExtendedDataEntity dataEntity, Map<Long, DynamicObject> orgDbMap, long targetOrgBoId, Set<Long> thisBillToBeDisableOrgIdSet,
                                  Map<Long, List<OrgBatchCheckDto>> processMap, Map<Long, DynamicObject> futureMap, JSONObject thisBillAllData,
                                  Map<Long, DynamicObject> changeTypeMap) {
        DynamicObject orgBoDy = orgDbMap.get(targetOrgBoId);
        if (orgBoDy == null) {
            return;
        }
        String orgName = orgBoDy.getString("name");
        // 组织校验
        if ("0".equals(orgBoDy.getString("enable"))) {
            String msg = String.format(Locale.ROOT, disable_msg, orgName);
            this.addErrorMessage(dataEntity, msg);
        }
        if (thisBillToBeDisableOrgIdSet.contains(targetOrgBoId)) {
            String msg = String.format(Locale.ROOT, this_bill_disable_msg, orgName);
            this.addErrorMessage(dataEntity, msg);
        }
        List<OrgBatchCheckDto> batchCheckDtoList = processMap.get(targetOrgBoId);
        if (batchCheckDtoList != null) {
            for (OrgBatchCheckDto orgBatchCheckDto : batchCheckDtoList) {
                // 在途停用单据才报错
                if (AdminOrgDetailConstants.CHANGE_TYPE_DISABLE.equals(orgBatchCheckDto.getChangeTypeId())) {
                    // 不是本单才报错
                    if (orgBatchCheckDto.getBillId() != null && billId != orgBatchCheckDto.getBillId()) {
                        String changeTypeName = orgBatchCheckDto.getChangeTypeName();
                        String msg = String.format(Locale.ROOT, process_msg, orgBatchCheckDto.getName(), orgBatchCheckDto.getBillNo(), changeTypeName);
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
        DynamicObject futureDy = futureMap.get(targetOrgBoId);
        // Any future version is reported, and when that version is also disabled a second message
        // is added with the same bsed date.
        if (futureDy != null) {
            String effDate = HRDateTimeUtils.formatDate(futureDy.getDate("bsed"));
            // The name in this message comes from the future version, not from the current one.
            String futureMsg = String.format(Locale.ROOT, future_msg, futureDy.getString("name"), effDate);
            this.addErrorMessage(dataEntity, futureMsg);
            if ("0".equals(futureDy.getString("enable"))) {
                String futureDisableMsg = String.format(Locale.ROOT, future_disable_msg, futureDy.getString("name"), effDate);
                this.addErrorMessage(dataEntity, futureDisableMsg);
            }
        }
        // 变动类型
        if (thisBillAllData != null) {
            JSONArray changeTypeIds = thisBillAllData.getJSONArray(String.valueOf(targetOrgBoId));
            if (changeTypeIds != null && !changeTypeIds.isEmpty()) {
                // find records that a merge has already been seen in this organisation's list of
                // change types.
                boolean find = false;
                for (int index = 0; index < changeTypeIds.size(); index++) {
                    Long typeId = changeTypeIds.getLong(index);
                    if (typeId != null) {
                        // Each split entry adds its own error, whether or not merges are also
                        // present.
                        if (AdminOrgDetailConstants.CHANGE_TYPE_SPLIT.equals(typeId)) {
                            String msg = String.format(Locale.ROOT, this_bill_split_msg, orgName);
                            this.addErrorMessage(dataEntity, msg);
                        } else if (AdminOrgDetailConstants.CHANGE_TYPE_MERGE.equals(typeId)) {
                            // 如果是新建的合并单，组织必须没有绑定其他的合并
                            // 如果是在同一个合并单中，第二次绑定其他的组织，提示已存在
                            if (isNewMerge || find) {
                                String msg = String.format(Locale.ROOT, this_bill_merge_msg, orgName);
                                this.addErrorMessage(dataEntity, msg);
                            }
                            find = true;
                        }
                    }
                }
            }
        }
    }
}
