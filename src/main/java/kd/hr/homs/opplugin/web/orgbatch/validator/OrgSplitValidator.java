/*
 * Checks, for each split row, the source org to be split and every split target org, adding an
 * error to the row for each conflict. The conflicts are: the org is disabled now or by this bill,
 * has an in-flight disable change on another bill, has a future version, or has a clashing merge
 * or split in this bill. validate first collects every org boid from all rows, so current versions
 * and future versions load in one batch. It then reads bill-wide context from operation variables
 * and calls checkOrgValidate once per org. The fields billId and isNewSplit are set at the start
 * of validate and read inside checkOrgValidate, so that method relies on validate running first.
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
 * 组织拆分校验器
 * 校验需要拆分的组织及拆分目标组织：
 * 1）是否已停用或在本单中停用；
 * 2）是否存在停用类型的在途单据；
 * 3）是否存在未来待生效数据；
 * 4）本单中是否同时合并拆分或重复拆分。
 */
public class OrgSplitValidator extends AbstractHRBizRuleBaseValidator {

    private final String disable_msg = ResManager.loadKDString("行政组织“%1$s”已停用或不存在，请修改。", "OrgSplitValidator_1", "hrmp-haos-opplugin");
    private final String this_bill_disable_msg = ResManager.loadKDString("行政组织“%1$s”在本单已停用，请修改。", "OrgSplitValidator_2", "hrmp-haos-opplugin");
    private final String process_msg = ResManager.loadKDString("行政组织“%1$s”已存在在途单据[单据编号：%2$s]的%3$s中，不允许同时对组织进行多种变动操作。", "OrgSplitValidator_3", "hrmp-haos-opplugin");
    // XX存在未来YY的待生效数据，需要将未来生效的数据撤销后才可调整。
    private final String future_msg = ResManager.loadKDString("行政组织“%1$s”有未来%2$s的待生效数据，需要将未来生效的数据撤销后才可调整。", "OrgSplitValidator_4", "hrmp-haos-opplugin");
    private final String future_disable_msg = ResManager.loadKDString("行政组织“%1$s”在未来%2$s会停用，不允许调整。", "OrgSplitValidator_5", "hrmp-haos-opplugin");
    private final String this_bill_merge_msg = ResManager.loadKDString("行政组织“%1$s”已存在组织合并变动中，不允许同时对组织进行合并拆分。", "OrgSplitValidator_6", "hrmp-haos-opplugin");
    private final String this_bill_split_msg = ResManager.loadKDString("行政组织“%1$s”已存在组织拆分中，同一个组织在一个申请单中只能做一次拆分。", "OrgSplitValidator_7", "hrmp-haos-opplugin");


    /**
     * Set from the newSplit variable; when true, every split entry for an org in this bill is
     * reported, not only repeated ones.
     */
    private boolean isNewSplit;
    /**
     * Id of the bill being validated; in-flight disable changes that belong to this same bill are
     * not reported.
     */
    private long billId;


    @Override
    public void validate() {
        // An unset variable gives "0" and an empty value also becomes 0, while a non-numeric value
        // makes parseLong throw.
        String billIdStr = getOption().getVariableValue("OP_BILL_ID_KEY", "0");
        billId = HRStringUtils.isNotEmpty(billIdStr) ? Long.parseLong(billIdStr) : 0;

        // Gathers source and target boids across all rows so the database and future-version
        // lookups below run once for the whole batch.
        Set<Long> orgBoIds = Sets.newHashSetWithExpectedSize(16);
        String newSplit = getOption().getVariableValue("newSplit","");
        isNewSplit = "true".equals(newSplit);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataDy = dataEntity.getDataEntity();
            orgBoIds.add(PropertyGetUtils.getDyBdPropId(dataDy, "to_split_org"));
            DynamicObjectCollection splitTargetOrgDys = dataDy.getDynamicObjectCollection("split_target_org");
            for (DynamicObject splitTargetEntry : splitTargetOrgDys) {
                DynamicObject splitOrg = splitTargetEntry.getDynamicObject("fbasedataid");
                orgBoIds.add(splitOrg.getLong("boid"));
            }
        }

        Map<Long, DynamicObject> changeTypeMap = BaseDataUtils.getBaseDataMap("haos_orgchangetype");
        DynamicObject[] orgDbDys = OrgRepository.getInstance().loadCurrentVersionOrgDys(orgBoIds);
        // 本单各组织对应的变动类型
        String thisBillAllDataStr = getOption().getVariableValue("OP_VALIDATOR_BILL_ORG_ALL_CHANGE_ORG_KEY","");
        // Keyed by boid for direct lookup in checkOrgValidate; Collectors.toMap throws if two
        // loaded rows share a boid, so one current version per boid is expected.
        Map<Long, DynamicObject> orgDbMap = Arrays.stream(orgDbDys).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));

        String thisBillDisableOrgIdStr = getOption().getVariableValue("OP_VALIDATOR_BILL_ORG_DISABLE_KEY", "");
        // The variable holds a JSON array of org ids that this bill disables; an absent or empty
        // value means no such org.
        Set<Long> thisBillToBeDisableOrgIdSet = HRStringUtils.isEmpty(thisBillDisableOrgIdStr) ? Sets.newHashSet() : Sets.newHashSet(JSON.parseArray(thisBillDisableOrgIdStr, Long.class));
        // 在途变动的组织
        List<OrgBatchCheckDto> orgBatchCheckDtoList = AdminOrgProcessBillHelper.queryBillOrgList();
        // Groups in-flight bill entries by org boid so each org's pending changes can be fetched
        // directly.
        Map<Long, List<OrgBatchCheckDto>> processMap = orgBatchCheckDtoList.stream().collect(Collectors.groupingBy(OrgBatchCheckDto::getOrgBoId));
        // 未来数据
        Map<Long, DynamicObject> futureMap = AdminOrgFutureHelper.queryExistFutureVersionBoByBoIdList(orgBoIds);
        JSONObject thisBillAllData = null;
        // Left null when the variable is empty, which skips the same-bill merge and split checks
        // for every org.
        if (HRStringUtils.isNotEmpty(thisBillAllDataStr)) {
            thisBillAllData = JSONObject.parseObject(thisBillAllDataStr);
        }
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject dataDy = dataEntity.getDataEntity();
            // 拆分对象
            DynamicObject sourceOrgVersionDy = dataDy.getDynamicObject("to_split_org");
            // A row with no source org still has its target orgs checked below.
            if (sourceOrgVersionDy != null) {
               long sourceOrgBoId = sourceOrgVersionDy.getLong("boid");
                checkOrgValidate(dataEntity, orgDbMap, sourceOrgBoId, thisBillToBeDisableOrgIdSet, processMap,
                        futureMap, thisBillAllData, changeTypeMap);
            }

            // 拆分目标组织
            DynamicObjectCollection splitTargetOrgDys = dataDy.getDynamicObjectCollection("split_target_org");
            for (DynamicObject splitTargetEntry : splitTargetOrgDys) {
                DynamicObject splitOrg = splitTargetEntry.getDynamicObject("fbasedataid");

                long orgBoId = splitOrg.getLong("boid");
                // Targets get an empty disable set, so only the source org is checked against the
                // orgs this bill disables.
                checkOrgValidate(dataEntity, orgDbMap, orgBoId, Sets.newHashSetWithExpectedSize(0), processMap,
                        futureMap, thisBillAllData, changeTypeMap);

            }
        }
    }

    /**
     *
     * @param dataEntity 校验list的行数据
     * @param orgDbMap 在db查询出来的组织
     * @param targetOrgBoId 组织id
     * @param thisBillToBeDisableOrgIdSet 本单将要停用的组织id
     * @param processMap 在途单据
     * @param futureMap 未来版本数据
     * @param thisBillAllData 本单各组织对应的变动类型
     * @param changeTypeMap 变动类型
     */
    private void checkOrgValidate(ExtendedDataEntity dataEntity, Map<Long, DynamicObject> orgDbMap, long targetOrgBoId,
                                  Set<Long> thisBillToBeDisableOrgIdSet,
                                  Map<Long, List<OrgBatchCheckDto>> processMap, Map<Long, DynamicObject> futureMap,
                                  JSONObject thisBillAllData, Map<Long, DynamicObject> changeTypeMap) {
        DynamicObject orgBoDy = orgDbMap.get(targetOrgBoId);
        // Orgs missing from the current-version load get no checks at all.
        if( orgBoDy == null ){
            return;
        }
        String orgName = orgBoDy.getString("name");
        // 该组织已停用
        if ("0".equals(orgBoDy.getString("enable"))) {
            String msg = String.format(Locale.ROOT, disable_msg, orgName);
            this.addErrorMessage(dataEntity, msg);
        }
        //在本单中已停用
        if (thisBillToBeDisableOrgIdSet.contains(targetOrgBoId)) {
            String msg = String.format(Locale.ROOT, this_bill_disable_msg, orgName);
            this.addErrorMessage(dataEntity, msg);
        }
        // 存在其他单据中停用类型的在途变动
        List<OrgBatchCheckDto> batchCheckDtoList = processMap.get(targetOrgBoId);
        if (batchCheckDtoList != null) {
            for (OrgBatchCheckDto orgBatchCheckDto : batchCheckDtoList) {
                if (AdminOrgDetailConstants.CHANGE_TYPE_DISABLE.equals(orgBatchCheckDto.getChangeTypeId())) {
                    // Only disable-type changes from other bills count; entries with no bill id or
                    // with this bill's id are ignored.
                    if (orgBatchCheckDto.getBillId() != null && billId != orgBatchCheckDto.getBillId()) {
                        String changeTypeName = orgBatchCheckDto.getChangeTypeName();
                        String msg = String.format(Locale.ROOT, process_msg, orgBatchCheckDto.getName(), orgBatchCheckDto.getBillNo(), changeTypeName);
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
        // 存在未来数据
        DynamicObject futureDy = futureMap.get(targetOrgBoId);
        // Any future version is an error. If that future version is also disabled, a second error
        // is added, and both messages use its bsed date.
        if (futureDy != null) {
            String effDate = HRDateTimeUtils.formatDate(futureDy.getDate("bsed"));
            // XX存在未来YY的待生效数据，需要将未来生效的数据撤销后才可调整。
            String futureMsg = String.format(Locale.ROOT, future_msg, futureDy.getString("name"), effDate);
            this.addErrorMessage(dataEntity, futureMsg);

            // 该组织在未来会停用
            if ("0".equals(futureDy.getString("enable"))) {
                String futureDisableMsg = String.format(Locale.ROOT, future_disable_msg, futureDy.getString("name"), effDate);
                this.addErrorMessage(dataEntity, futureDisableMsg);
            }
        }
        // 同一个组织只能拆分一次 且不能同时拆分合并
        if (thisBillAllData != null) {
            // This bill's changes are looked up with the boid as a string key, giving a JSON array
            // of change type ids.
            JSONArray changeTypeIds = thisBillAllData.getJSONArray(String.valueOf(targetOrgBoId));
            if (changeTypeIds != null && !changeTypeIds.isEmpty()) {
                boolean find = false;
                for (int index = 0 ; index < changeTypeIds.size() ; index++) {
                    Long typeId = changeTypeIds.getLong(index);
                    if (typeId != null) {
                        if (AdminOrgDetailConstants.CHANGE_TYPE_MERGE.equals(typeId)) {
                            String msg = String.format(Locale.ROOT, this_bill_merge_msg, orgName);
                            this.addErrorMessage(dataEntity, msg);
                        } else if (AdminOrgDetailConstants.CHANGE_TYPE_SPLIT.equals(typeId)) {
                            // Without newSplit the first split entry only sets find, so [split,
                            // split] reports once, at the second entry. With newSplit every split
                            // entry reports, and every merge entry reports in either mode.
                            if( isNewSplit || find){
                                String msg = String.format(Locale.ROOT, this_bill_split_msg, orgName);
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
