/*
 * Checks merge and split rows of an organization batch change bill, and only during import, so
 * that no organization takes part in more than one merge or split. For each row it puts the
 * multi-side organizations (merge sources or split targets) and the single-side organization into
 * one id map. It then loads the bill's stored split and merge entries with mergesplitstatus "2"
 * and reports every organization in the map that also appears there. A set kept across the whole
 * loop also reports an organization already seen in an earlier row of the same call.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class AdminOrgBatchDetailMergeAndSplitUniqueOrgValidator extends AbstractValidator {

    @Override
    public void validate() {
        OperateOption option = validateContext.getOption();
        // The validator does anything only when the option carries isimport and its value parses
        // as true; without it, no row gets an error.
        if (option.containsVariable("isimport")){
            if (Boolean.parseBoolean(option.getVariableValue("isimport"))){
                /**
                 * 已处理过的组织
                 */
                Set<Long> batchOrgIdsSet = new HashSet<>(16);
                // The batchOrgIdsSet above outlives each iteration, so the order of
                // getDataEntities decides the outcome: the first row that names an organization
                // passes, and each later row naming it fails.
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject orgDy = dataEntity.getDataEntity();
                    // Any change type other than the merge constant takes the else branch and is
                    // read as a split, using the aftersplit_org and beforesplit_org fields.
                    long changeTypeId = orgDy.getDynamicObject("changetype").getLong("id");
                    long billId = orgDy.getLong("billid");

                    DynamicObjectCollection multiOrgs;
                    DynamicObject singleOrgDy;

                    /**
                     * 对于合并变动: N->1
                     * 对于拆分变动：1->N
                     */
                    if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.longValue()){
                        multiOrgs = orgDy.getDynamicObjectCollection("beforemerge_org");
                        singleOrgDy = orgDy.getDynamicObject("aftermerge_org");
                    } else {
                        multiOrgs = orgDy.getDynamicObjectCollection("aftersplit_org");
                        singleOrgDy = orgDy.getDynamicObject("beforesplit_org");
                    }

                    // If the multi-side collection holds the same id twice, the merge function
                    // keeps the first object. The single-side organization is then put into the
                    // map, when the row has one, and replaces any entry with the same id, so each id
                    // is checked once per row.
                    Map<Long,DynamicObject> orgIdMap = multiOrgs.stream().collect(
                            Collectors.toMap(
                                    tempOrg -> tempOrg.getLong("id"),
                                    Function.identity(),
                                    (v1,v2) ->v1)
                    );
                    //添加合并后/拆分前组织
                    if (!HRObjectUtils.isEmpty(singleOrgDy)) {
                        orgIdMap.put(singleOrgDy.getLong("id"),singleOrgDy);
                    }
                    //查询当前单据是否存在拆分变动的数据
                    DynamicObject[] billSplitOrgs = getMergeAndSplitFromBill(billId, OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);
                    // Both queries run once per row and collect adminorg.id values. Example: a
                    // merge row with sources A and B and target C, where the bill stores a split
                    // entry for B, gets message _0 naming B.
                    Set<Long> billSplitOrgIds = Arrays.stream(billSplitOrgs).map(tempOrg -> tempOrg.getLong("adminorg.id")).collect(Collectors.toSet());
                    //查询当前单据是否存在合并变动的数据
                    DynamicObject[] billMergeOrgs = getMergeAndSplitFromBill(billId, OrgBatchChgBillConstants.CHANGE_TYPE_MERGE);
                    Set<Long> billMergeOrgIds = Arrays.stream(billMergeOrgs).map(tempOrg -> tempOrg.getLong("adminorg.id")).collect(Collectors.toSet());
                    /**
                     * 不允许同一个单据下的行政组织既做拆分又做合并
                     * 校验：[应用中]组织表`存在有效拆分变动` 且 `合并变动中的合并前/合并后组织`在[应用中]组织表`存在有效拆分组织`，则抛出校验提示
                     */
                    if(!HRObjectUtils.isEmpty(billSplitOrgIds) && billSplitOrgIds.size() > 0){
                        // The message depends on the current row's type. A merge row that hits a
                        // stored split is reported as mixing merge and split. A split row that
                        // hits a stored split is reported as a second split of the same
                        // organization.
                        for (Map.Entry<Long,DynamicObject> entry: orgIdMap.entrySet()) {
                            if (billSplitOrgIds.contains(entry.getKey())){
                                if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.longValue()) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("行政组织“%s”已存在组织拆分变动中，不允许同时对组织进行合并拆分。",
                                            "AdminOrgBatchDetailMergeAndSplitUniqueOrgValidator_0", "odc-homs-opplugin", entry.getValue().getString("name")));
                                 } else {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("行政组织“%s”已存在组织拆分中，同一个组织在一个申请单中只能做一次拆分。",
                                            "AdminOrgBatchDetailMergeAndSplitUniqueOrgValidator_1", "odc-homs-opplugin", entry.getValue().getString("name")));
                                 }
                            }
                        }
                    }
                    /**
                     * 校验：[应用中]组织表`存在有效合并变动` 且 `拆分变动中的拆分前/拆分后组织`在[应用中]组织表`存在有效合并组织`，则抛出校验提示
                     */
                    if(!HRObjectUtils.isEmpty(billMergeOrgIds) && billMergeOrgIds.size() > 0){
                        // This mirrors the split check above, with the meaning reversed: a merge
                        // row that hits a stored merge is a repeated merge, and a split row that
                        // hits a stored merge mixes both kinds.
                        for (Map.Entry<Long,DynamicObject> entry: orgIdMap.entrySet()) {
                            if (billMergeOrgIds.contains(entry.getKey())){
                                if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.longValue()) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("行政组织“%s”已存在组织合并中，同一个组织在一个申请单中只能做一次合并。",
                                            "AdminOrgBatchDetailMergeAndSplitUniqueOrgValidator_2", "odc-homs-opplugin", entry.getValue().getString("name")));
                                } else {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("行政组织“%s”已存在组织合并变动中，不允许同时对组织进行合并拆分。",
                                            "AdminOrgBatchDetailMergeAndSplitUniqueOrgValidator_3", "odc-homs-opplugin", entry.getValue().getString("name")));
                                }
                            }
                        }
                    }
                    /**
                     * 校验:[申请单据中]组织表`存在当前组织的有效变动数据`,则抛出校验提示
                     */
                    for (Map.Entry<Long,DynamicObject> entry: orgIdMap.entrySet()) {
                        // Map keys are unique, so a row never matches itself here. A match can
                        // only come from a row processed earlier in this loop, and an id that is
                        // not yet known is recorded for the rows that follow.
                        if (batchOrgIdsSet.contains(entry.getKey())){
                            if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.longValue()) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("行政组织“%s”已存在本批组织合并中。",
                                        "AdminOrgBatchDetailMergeAndSplitUniqueOrgValidator_4", "odc-homs-opplugin", entry.getValue().getString("name")));
                            } else {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("行政组织“%s”已存在本批组织拆分中。",
                                        "AdminOrgBatchDetailMergeAndSplitUniqueOrgValidator_5", "odc-homs-opplugin", entry.getValue().getString("name")));
                            }
                        } else {
                            batchOrgIdsSet.add(entry.getKey());
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据变动类型加载合并或者拆分数据
     */
    private DynamicObject[] getMergeAndSplitFromBill(Long billId,Long changeTypeId){
        // This returns name and adminorg for the bill's entries with the given change type and
        // mergesplitstatus "2". Entries in any other status are ignored, and an empty array means
        // no overlap can be reported.
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        QFilter splitChangeTypeFilter = new QFilter("changetype", "=", changeTypeId);
        QFilter mergerAndSplitFilter = new QFilter("mergesplitstatus", "=", "2");
        return billHelper.load("name,adminorg", billIdFilter.and(splitChangeTypeFilter).and(mergerAndSplitFilter).toArray());
    }

}
