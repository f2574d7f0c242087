/*
 * Checks an administrative-organization batch change bill before save by running its entries
 * through the verify-only operation of each entry's own entity and copying any failures back onto
 * the bill. For every bill, validate first rebuilds the ordinary entries, either over rows already
 * stored for the bill or over newly assembled blank rows. It groups those rows by change type and
 * verifies the groups in parallel. It then builds merge and split rows from the page and verifies
 * them one after the other. Both passes pass bill-wide context to downstream validators through
 * OperateOption variables, and both prefix each message with the tab description and, when the row
 * is found, the organization name.
 */
package kd.hr.homs.opplugin.web.orgbatch.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.util.PropertyGetUtils;
import kd.hr.haos.common.util.OpExecuteUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.batchbill.enums.BillEntryHelperEnum;
import kd.hr.homs.business.domain.batchbill.repository.AdminOrgBatchChgHelper;
import kd.hr.homs.business.domain.orgbatch.service.impl.OrgBatchBillSaveHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.utils.ISVUtils;

/**
 * 管理组织批量变动保存校验
 */
public class AdminOrgBillSaveValidator extends AbstractValidator implements OrgBatchChgBillConstants {

    /**
     * Used only to log a failure while collecting the parallel verification results, just before
     * that failure is rethrown.
     */
    private static final Log LOG = LogFactory.getLog(AdminOrgBillSaveValidator.class);
    /**
     * Caches one HRBaseServiceHelper per entity number for the life of this validator. Only
     * getHelperByChangeType fills it, so repeated lookups for the same change type reuse one
     * helper. The map is sized to the number of entry kinds.
     */
    private final Map<String, HRBaseServiceHelper> helperMap = new ConcurrentHashMap<>(BillEntryHelperEnum.values().length);
    /**
     * Message prefix that names only the entry tab, with %1$s receiving the tab description. It is
     * used when a failing row cannot be matched to a built row, or when the message already
     * contains the organization name.
     */
    private final String prefix = ResManager.loadKDString("“%1$s”页签下：",
            "AdminOrgBillSaveValidator_0", "odc-homs-opplugin");
    /**
     * Message prefix that names the tab (%1$s) and the organization (%2$s), used when the failing
     * row is known.
     */
    private final String prefix_with_name = ResManager.loadKDString("“%1$s”页签下“%2$s”：",
            "AdminOrgBillSaveValidator_1", "odc-homs-opplugin");

    /**
     * Static, so all validator instances share these four threads. Each change-type group of the
     * first pass becomes one task here.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("AdminOrgBillSaveValidator.ThreadPools", 4);

    /**
     * Runs both passes for each bill in order. Each pass only adds error messages to the bill,
     * except that a failure while collecting parallel results throws and ends validation.
     */
    @Override
    public void validate() {

        ExtendedDataEntity[] entities = getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            this.checkNotCommonEntryData(entity);
            this.checkMergeAndSplit(entity);
        }
    }

    /**
     * Builds the row that each ordinary page entry would save as, then verifies those rows. The
     * bill's stored rows are loaded once and indexed by organization, so an entry reuses the
     * stored row with the same organization and change type. Otherwise a blank row of that type's
     * entity is created and filled from the organization's basic info and cooperation records.
     * Page values are then laid over the row, so verification sees what the save would write.
     */
    private void checkNotCommonEntryData(ExtendedDataEntity entity) {
        String isvId = ISVUtils.getIsvId();
        OrgBatchBillSaveHelper batchBillSaveHelper = OrgBatchBillSaveHelper.getInstance();

        DynamicObject dataEntity = entity.getDataEntity();
        long billId = dataEntity.getLong("id");
        // Every built row's bsed is later set to this effective date.
        Date effDate = dataEntity.getDate("effdt");

        // 数据库里这个变动单下所有的行数据 key = adminOrg; value = List<动态对象>
        List<DynamicObject> batchOrgEntityDyns = this.getAllDbEntryDys(billId);
        // Groups by organization only, and the change type is matched later in the loop, so one
        // organization may hold rows of several change types.
        Map<Long, List<DynamicObject>> adminOrgId2DynFromDBListMap = batchOrgEntityDyns.stream()
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("adminorg.id")));

        // 获取页面上填写的除合并、拆分外的所有分录数据
        DynamicObjectCollection allEntryEntityDynFromPage = batchBillSaveHelper.getEntryEntityDataExcludeMergeAndSplit(dataEntity);
        // Nothing is verified when the page holds no ordinary entries; the stored-row query above
        // has still run.
        if (allEntryEntityDynFromPage.isEmpty()) {
            return;
        }

        // 提取管理组织ID
        List<Long> adminOrgIdListFromPage = batchBillSaveHelper.getAllEntryAdminOrgId(allEntryEntityDynFromPage);
        // 查询组织ID对应的组织基础信息
        Map<Long, DynamicObject> orgId2BasicInfoDynMap =
                AdminOrgBatchChgHelper.getOrgId2BasicInfoDynMapByIds(adminOrgIdListFromPage);
        // 基础信息中的boid
        List<Long> boIdList = orgId2BasicInfoDynMap.values().stream()
                .map(dyn -> dyn.getLong("boid"))
                .collect(Collectors.toList());
        // 组织boid对应的协作关系动态对象
        Map<Long, List<DynamicObject>> orgBoId2CoopDynsMap = AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(boIdList);
        // 处理数据库中存在的数据和表单填写的数据之间的逻辑
        List<DynamicObject> needSaveEntryDynList = Lists.newArrayListWithExpectedSize(allEntryEntityDynFromPage.size());
        for (DynamicObject entryEntityDynFromPage : allEntryEntityDynFromPage) {
            // Inside this loop the local prefix (the entry's field prefix) hides the
            // message-prefix field. The error formatting further down sits outside the loop and
            // uses the field. The change type and organization id are both derived from this entry
            // prefix.
            String prefix = batchBillSaveHelper.getPrefixFromEntryEntityDyn(entryEntityDynFromPage);
            Long changeTypeId = BillEntryHelperEnum.getChangeTypeIdByPrefix(prefix);
            Long adminOrgId = batchBillSaveHelper.getAdminOrgId(entryEntityDynFromPage, prefix);
            // Entries with no organization chosen are skipped, so they are neither built nor
            // verified.
            if (adminOrgId == null || adminOrgId == 0L) {
                continue;
            }
            DynamicObject batchOrgEntryDyn = null;

            // 根据组织ID从数据库加载到的所有数据中过滤行数据
            List<DynamicObject> dbEntryDys = adminOrgId2DynFromDBListMap.get(adminOrgId);
            // Picks the first stored row whose change type equals the entry's. For example, if the
            // organization has stored rows of two change types, only the one matching this tab is
            // reused. When the organization has no stored rows the list is null and a new row is
            // built.
            if (dbEntryDys != null) {
                for (DynamicObject dbEntryDy : dbEntryDys) {
                    long dbChangeTypeId = dbEntryDy.getLong("changetype.id");
                    if (dbChangeTypeId == changeTypeId) {
                        batchOrgEntryDyn = dbEntryDy;
                        break;
                    }
                }
            }
            if (batchOrgEntryDyn == null) {
                // 使用变动类型获取Helper类，工具类创建空白动态对象
                // changeType -> entityName -> HRBaseServiceHelper -> 构建保存实体
                // 实体编码为空时返回空，直接跳过
                HRBaseServiceHelper helper = this.getHelperByChangeType(changeTypeId);
                // A change type with no entity number yields no helper, and its entry is left out
                // of verification.
                if (helper == null) {
                    continue;
                }

                batchOrgEntryDyn = helper.generateEmptyDynamicObject();
                // A new row is linked to this bill by billid and stamped with merge-split status
                // "2" and the entry's change type before the organization data is assembled into
                // it.
                batchOrgEntryDyn.set("billid", dataEntity.getLong("id"));
                batchOrgEntryDyn.set("mergesplitstatus", "2");
                batchOrgEntryDyn.set("changetype", changeTypeId);

                // Basic info is keyed by the page organization ids, and cooperation records by the
                // basic info's boid, so both maps were loaded for every page organization before
                // the loop.
                DynamicObject basicInfoDyn = orgId2BasicInfoDynMap.get(adminOrgId);
                long adminOrgBoid = basicInfoDyn.getLong("boid");
                List<DynamicObject> coopDynList = orgBoId2CoopDynsMap.get(adminOrgBoid);

                batchBillSaveHelper.assembleSaveEntryDyn(batchOrgEntryDyn, adminOrgId, basicInfoDyn, coopDynList);
            }

            // 把页面数据覆盖到实际的实体里面
            batchBillSaveHelper.coverdEntryValue(batchOrgEntryDyn, entryEntityDynFromPage, prefix, isvId);

            // enable defaults to "1" only when the row still has no value after the page values
            // were applied, so a stored or page value is kept.
            Object enable = batchOrgEntryDyn.get("enable" );
            if ( enable == null ) {
                batchOrgEntryDyn.set("enable", "1" );
            }

            // Every row, reused or new, takes the bill's effective date whatever it held before.
            batchOrgEntryDyn.set("bsed", effDate );
            needSaveEntryDynList.add(batchOrgEntryDyn);
        }

        // 根据变动类型对需要保存的行实体进行分组
        Map<Long, List<DynamicObject>> groupByMap = needSaveEntryDynList.stream().
                collect(Collectors.groupingBy(dy -> PropertyGetUtils.getDyBdPropId(dy, "changetype.id")));

        // Rows are grouped by change type because each type is verified through its own entity's
        // save. The options below carry strings built from the whole bill, so row-level validators
        // can judge a row against the rest of the bill. One options object is shared by all the
        // parallel tasks.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("OP_VALIDATOR_BILL_ORG_DISABLE_KEY", AdminOrgBatchChgHelper.getThisBillDisableOrgIdsStr(dataEntity));
        operateOption.setVariableValue("OP_VALIDATOR_BILL_ORG_ALL_CHANGE_ORG_KEY", AdminOrgBatchChgHelper.getThisBillAllValidateDataStr(dataEntity));
        operateOption.setVariableValue("OP_VALIDATOR_BILL_ORG_PARENT_TOBE_DISABLE_KEY", AdminOrgBatchChgHelper.getThisBillToBeDisableOrgIdsStr(dataEntity));
        operateOption.setVariableValue("OP_BILL_NUMBER_MAP", AdminOrgBatchChgHelper.getThisBillOrgNumbersStr(dataEntity));
        operateOption.setVariableValue("OP_BILL_CHILD_NAMES_MAP", AdminOrgBatchChgHelper.getThisBillOrgNamesStr(dataEntity));
        // Set only in this pass; the merge and split pass does not set it.
        operateOption.setVariableValue("OP_VALIDATOR_PREFIX_IGNORE", "true");

        // One future per change type. Each future yields a one-entry map from the change type to
        // its verify result.
        List<Future<Map<Long, OperationResult>>> futures = new ArrayList<>(groupByMap.size());

        for (Map.Entry<Long, List<DynamicObject>> entry : groupByMap.entrySet()) {
            // Each task reads only its own group and the shared options. It returns its result
            // keyed by change type, so the collecting loop can find the group again.
            Future<Map<Long, OperationResult>> opResultFuture = THREAD_POOL.submit(() -> {
                Long changeTypeId = entry.getKey();
                List<DynamicObject> entryDynList = entry.getValue();
                String entityNumber = BillEntryHelperEnum.getEntityNumberByChangeTypeId(changeTypeId);
                OperationResult operationResult = OpExecuteUtils.executeOpOnlyVerify("save", entityNumber, entryDynList.toArray(new DynamicObject[]{}), operateOption);
                Map<Long, OperationResult> changeTypeOpResult = Maps.newHashMapWithExpectedSize(1);
                changeTypeOpResult.put(changeTypeId, operationResult);
                return changeTypeOpResult;
            });
            futures.add(opResultFuture);
        }

        // Results are collected in submission order, and get blocks until each task ends. This
        // method therefore returns only after every group has been verified or one has failed.
        for (Future<Map<Long, OperationResult>> future : futures) {
            try {
                Map<Long, OperationResult> changeTypeOpResult = future.get();
                for (Map.Entry<Long, OperationResult> operationResultEntry : changeTypeOpResult.entrySet()) {
                    Long changeTypeId = operationResultEntry.getKey();
                    OperationResult operationResult = operationResultEntry.getValue();
                    List<DynamicObject> entryDynList = groupByMap.get(changeTypeId);
                    if (entryDynList == null) {
                        continue;
                    }
                    // Indexes the group's rows by id so that each error's pkValue maps back to its
                    // row; if two rows share an id, the first is kept.
                    Map<Object, DynamicObject> saveMap = entryDynList.stream().
                            collect(Collectors.toMap(dy -> dy.get("id"), dy -> dy, (v1, v2) -> v1));
                    String tagName = BillEntryHelperEnum.getEntryDescriptionByChangeType(changeTypeId);
                    // 查看是否保存失败
                    if (operationResult == null || operationResult.isSuccess()) {
                        // Reached for a null or successful result, so that group adds no messages.
                        continue;
                    }
                    // Every error info becomes one message on the bill, matched to its row by the
                    // pk it carries.
                    List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
                    for (ValidateResult validateError : validateErrors) {
                        List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
                        for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                            Object pkValue = operateErrorInfo.getPkValue();
                            DynamicObject errorDy = saveMap.get(pkValue);
                            String message = operateErrorInfo.getMessage();
                            // An unmatched pkValue gives no organization name, so only the tab
                            // prefix is added.
                            if (errorDy == null) {
                                this.addErrorMessage(entity, String.format(prefix, tagName) + message);
                                continue;
                            }
                            DynamicObject versionDy = errorDy.getDynamicObject("adminorg");
                            // Avoids naming the organization twice. If the message already
                            // contains the organization's name, only the tab prefix is used;
                            // otherwise the name is added. For example, for organization "B", a
                            // message "B is disabled" gets the tab-only prefix.
                            if (HRStringUtils.isNotEmpty(message) && message.contains(versionDy.getString("name"))) {
                                this.addErrorMessage(entity, String.format(prefix, tagName) + message);
                            } else {
                                this.addErrorMessage(entity, String.format(prefix_with_name, tagName,
                                        versionDy.getString("name")) + message);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception raised while waiting for or handling a result, including
                // interruption, is logged and rethrown unchecked. This stops the remaining results
                // from being read.
                LOG.error("AdminOrgBillSaveValidator_checkNotCommonEntryData_error_", e);
                throw new RuntimeException(e);
            }
        }
    }

    // 单独校验合并拆分分录
    private void checkMergeAndSplit(ExtendedDataEntity entity) {

        // Verifies the merge entries and then the split entries through each entity's confirm
        // operation, on rows rebuilt from the page with no lookup of stored rows. The options
        // repeat four bill-wide values and add the bill id, but omit the child-names and
        // prefix-ignore variables of the first pass.
        DynamicObject dataEntity = entity.getDataEntity();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("OP_VALIDATOR_BILL_ORG_DISABLE_KEY", AdminOrgBatchChgHelper.getThisBillDisableOrgIdsStr(dataEntity));
        operateOption.setVariableValue("OP_VALIDATOR_BILL_ORG_ALL_CHANGE_ORG_KEY", AdminOrgBatchChgHelper.getThisBillAllValidateDataStr(dataEntity));
        operateOption.setVariableValue("OP_VALIDATOR_BILL_ORG_PARENT_TOBE_DISABLE_KEY", AdminOrgBatchChgHelper.getThisBillToBeDisableOrgIdsStr(dataEntity));
        operateOption.setVariableValue("OP_VALIDATOR_BILL_ORG_NEW_ORG_NUMBERS_KEY", AdminOrgBatchChgHelper.getThisBillOrgNumbersStr(dataEntity));
        operateOption.setVariableValue("OP_BILL_ID_KEY", dataEntity.getString("id"));

        // Merge entries are read straight from the bill's entry collection. An empty collection
        // still leads to a confirm call with an empty array.
        DynamicObjectCollection mergeEntry = dataEntity.getDynamicObjectCollection(BillEntryHelperEnum.mergeEntry.getEntryName());

        String mergePrefix = BillEntryHelperEnum.mergeEntry.getOperateKey() + "_";

        DynamicObject[] mergeDys = new DynamicObject[mergeEntry.size()];
        Map<Object, DynamicObject> mergeMap = Maps.newHashMapWithExpectedSize(mergeEntry.size());
        for (int index = 0; index < mergeEntry.size(); index++) {
            DynamicObject entryDy = mergeEntry.get(index);
            // For merge, the page fields to_merge_org and merge_target_org fill tobemergeorg (the
            // many organizations) and targetorg (the single one).
            DynamicObject mergeDy = buildMergeOrSplitPageDy(entryDy, mergePrefix, BillEntryHelperEnum.mergeEntry.getEntityNumber(),
                    "to_merge_org", "merge_target_org", "tobemergeorg", "targetorg");
            // 保存校验过程中使用索引位置作为键
            mergeDy.set("id", index);
            // The row's id was just set to its index, so the third entry is stored under key 2,
            // and an error whose pkValue is 2 is matched to it.
            mergeDys[index] = mergeDy;
            mergeMap.put(index, mergeDy);
        }

        OperationResult mergeOperationResult = OpExecuteUtils.executeOpOnlyVerify("confirm",
                BillEntryHelperEnum.mergeEntry.getEntityNumber(), mergeDys, operateOption);
        if (mergeOperationResult != null && !mergeOperationResult.isSuccess()) {
            String tagName = BillEntryHelperEnum.getEntryDescriptionByChangeType(BillEntryHelperEnum.mergeEntry.getChangeTypeId());
            List<ValidateResult> validateErrors = mergeOperationResult.getValidateResult().getValidateErrors();
            for (ValidateResult validateError : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    Object pkValue = operateErrorInfo.getPkValue();
                    DynamicObject errorDy = mergeMap.get(pkValue);
                    // A row without a target organization gets the tab prefix alone.
                    if (errorDy == null || errorDy.getDynamicObject("targetorg") == null) {
                        this.addErrorMessage(entity, String.format(prefix, tagName) + operateErrorInfo.getMessage());
                        continue;
                    }
                    // Merge errors are named after the target organization.
                    DynamicObject versionDy = errorDy.getDynamicObject("targetorg");
                    this.addErrorMessage(entity, String.format(prefix_with_name, tagName,
                            versionDy.getString("name")) + operateErrorInfo.getMessage());
                }
            }
        }

        // The split pass repeats the merge steps with its own entry collection, prefix and entity.
        DynamicObjectCollection splitEntry = dataEntity.getDynamicObjectCollection(BillEntryHelperEnum.splitEntry.getEntryName());

        String splitPrefix = BillEntryHelperEnum.splitEntry.getOperateKey() + "_";

        DynamicObject[] splitDys = new DynamicObject[splitEntry.size()];
        Map<Object, DynamicObject> splitMap = Maps.newHashMapWithExpectedSize(splitEntry.size());
        for (int index = 0; index < splitEntry.size(); index++) {
            DynamicObject entryDy = splitEntry.get(index);
            // For split, the page and row field names are the same: split_target_org holds the
            // many targets and to_split_org the single source.
            DynamicObject splitDy = buildMergeOrSplitPageDy(entryDy, splitPrefix, BillEntryHelperEnum.splitEntry.getEntityNumber(),
                    "split_target_org", "to_split_org", "split_target_org", "to_split_org");
            // 保存校验过程中使用索引位置作为键
            splitDy.set("id", index);
            splitDys[index] = splitDy;
            splitMap.put(index, splitDy);
        }

        OperationResult splitOperationResult = OpExecuteUtils.executeOpOnlyVerify("confirm",
                BillEntryHelperEnum.splitEntry.getEntityNumber(), splitDys, operateOption);

        if (splitOperationResult != null && !splitOperationResult.isSuccess()) {
            String tagName = BillEntryHelperEnum.getEntryDescriptionByChangeType(BillEntryHelperEnum.splitEntry.getChangeTypeId());
            List<ValidateResult> validateErrors = splitOperationResult.getValidateResult().getValidateErrors();
            for (ValidateResult validateError : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    Object pkValue = operateErrorInfo.getPkValue();
                    DynamicObject errorDy = splitMap.get(pkValue);
                    // A row without the organization to split gets the tab prefix alone.
                    if (errorDy == null || errorDy.getDynamicObject("to_split_org") == null) {
                        this.addErrorMessage(entity, String.format(prefix, tagName) + operateErrorInfo.getMessage());
                        continue;
                    }
                    // Split errors are named after the organization being split.
                    DynamicObject versionDy = errorDy.getDynamicObject("to_split_org");
                    this.addErrorMessage(entity, String.format(prefix_with_name, tagName, versionDy.getString("name")) + operateErrorInfo.getMessage());
                }
            }
        }
    }

    /**
     * Collects the rows stored for this bill across every ordinary change type, with one query per
     * type. A type without an entity adds nothing.
     */
    private List<DynamicObject> getAllDbEntryDys(long billId) {

        List<BillEntryHelperEnum> enums = BillEntryHelperEnum.getEnumExcludeMergeAndSplit();
        List<DynamicObject> entryDys = Lists.newArrayListWithExpectedSize(10);
        for (BillEntryHelperEnum entryEnum : enums) {
            DynamicObject[] dynamicObjects = this.getDbEntryDysByChangeType(billId, entryEnum.getChangeTypeId());
            // Guards against a null array from the load. getDbEntryDysByChangeType itself returns
            // an empty array when no helper exists.
            if (dynamicObjects == null) {
                continue;
            }
            entryDys.addAll(Arrays.asList(dynamicObjects));
        }
        return entryDys;
    }

    // 根据变动类型获取数据库里实体
    private DynamicObject[] getDbEntryDysByChangeType(long billId, long changeTypeId) {

        // No entity number means no helper, and an empty array lets the caller carry on.
        HRBaseServiceHelper helper = this.getHelperByChangeType(changeTypeId);
        if (helper == null) {
            return new DynamicObject[]{};
        }
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        QFilter changeTypeFilter = new QFilter("changetype", "=", changeTypeId);
        // Filters on both bill id and change type, so rows of other bills or of other types in the
        // same entity are excluded.
        return helper.loadDynamicObjectArray(new QFilter[]{billIdFilter, changeTypeFilter});
    }

    /**
     * Maps the change type to its entity number and returns the cached helper for it, creating the
     * helper on first use. Returns null when the change type has no entity number.
     */
    private HRBaseServiceHelper getHelperByChangeType(long changeTypeId) {

        String entityNumber = BillEntryHelperEnum.getEntityNumberByChangeTypeId(changeTypeId);
        if (HRStringUtils.isNotEmpty(entityNumber)) {
            return helperMap.computeIfAbsent(entityNumber, HRBaseServiceHelper::new);
        }
        return null;
    }

    /**
     * Copies a merge or split page entry into a new blank row of the given entity. The two
     * organization fields are copied under the names given. The four change fields are read under
     * the tab prefix: with prefix "x_", the entry field x_changereason becomes changereason.
     * Unlike getHelperByChangeType, a new helper is built on every call.
     */
    private DynamicObject buildMergeOrSplitPageDy(DynamicObject entryDy, String prefix, String entityNumber,
                                                  String entryMultiField, String entryOneField,
                                                  String multiField, String oneDyField) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject pageDy = helper.generateEmptyDynamicObject();
        pageDy.set(oneDyField, entryDy.get(entryOneField));
        pageDy.set(multiField, entryDy.get(entryMultiField));
        pageDy.set("changescene", entryDy.get(prefix + "changescene"));
        pageDy.set("changereason", entryDy.get(prefix + "changereason"));
        pageDy.set("changedescription", entryDy.get(prefix + "changedescription"));
        pageDy.set("changetype", entryDy.get(prefix + "changetype"));
        return pageDy;
    }
}
