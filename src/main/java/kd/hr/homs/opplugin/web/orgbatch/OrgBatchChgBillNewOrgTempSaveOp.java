/*
 * Turns each new-org row of a batch-change bill into a temporary org record and saves it. It loads
 * any existing org and parent-org records by id, then copies each row onto the existing record or
 * onto an empty one. The parent is resolved either to a loaded record or to one built from the
 * row's parent version, and the record is marked as a temporary org and saved on its own. Stored
 * ids and numbers are written back onto the input rows, and save failures are gathered and thrown
 * together after all rows are tried.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @description 组织架构拓扑维护 - 新增组织暂存操作
 */
public final class OrgBatchChgBillNewOrgTempSaveOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        OrgRepository orgRepository = OrgRepository.getInstance();
        DynamicObject[] orgEntities = e.getDataEntities();
        // With no input rows, nothing is loaded or saved.
        if (orgEntities.length == 0) {
            return;
        }
        // 先查询新数据
        List<Long> orgBoIds = Lists.newArrayListWithExpectedSize(orgEntities.length);
        for (DynamicObject orgEntity : orgEntities) {
            // The id list holds both each row's org id and its parent's boid, so one load fetches
            // both kinds of record.
            orgBoIds.add(orgEntity.getLong("adminorg_id"));

            DynamicObject parentOrgVersionDy = orgEntity.getDynamicObject("parentorg");
            if (parentOrgVersionDy != null) {
                long parentOrgBoId = parentOrgVersionDy.getLong("boid");
                orgBoIds.add(parentOrgBoId);
                // The parent's boid is also stored on the row as adminorgboid before the row is
                // copied onto the record.
                orgEntity.set("adminorgboid", parentOrgBoId);
            }
        }
        DynamicObject[] dbOrgDys = orgRepository.loadByIds(orgBoIds);
        Map<Long, DynamicObject> dbOrgMap = Maps.newHashMapWithExpectedSize(dbOrgDys.length);
        for (DynamicObject dbOrgDy : dbOrgDys) {
            dbOrgMap.put(dbOrgDy.getLong("id"), dbOrgDy);
        }

        // A new option, not the one of this operation, collects the variables passed to every
        // nested save.
        OperateOption operateOption = OperateOption.create();
        List<DynamicObject> addOrgList = Lists.newArrayListWithExpectedSize(orgEntities.length);
        for (DynamicObject orgEntity : orgEntities) {
            long orgId = orgEntity.getLong("adminorg_id");
            // An org id not found among the loaded records gets a fresh empty record, so the save
            // creates it instead of updating.
            DynamicObject addOrgDy = dbOrgMap.get(orgId);
            if (addOrgDy == null) {
                addOrgDy = orgRepository.genEmptyDy();
            }
            HRDynamicObjectUtils.copy(orgEntity, addOrgDy);

            // Set after the copy so the record's id is always the row's adminorg_id, whatever the
            // copy wrote.
            addOrgDy.set("id", orgId);

            DynamicObject parentOrgVersionDy = orgEntity.getDynamicObject("parentorg");
            if (parentOrgVersionDy != null) {
                DynamicObject dynamicObject = dbOrgMap.get(parentOrgVersionDy.getLong("boid"));
                // A parent boid with no loaded record gets a haos_adminorgdetail object built from
                // the parent version, with both boid and id taken from the parent version's own
                // id.
                if (HRObjectUtils.isEmpty(dynamicObject)) {
                    // dbOrgMap不存，则说明需要新增上级组织
                    HRBaseServiceHelper adminorgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
                    DynamicObject parentEntity = adminorgHelper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(parentOrgVersionDy, parentEntity);
                    parentEntity.set("otclassify_id", 1010L);
                    parentEntity.set("boid", parentOrgVersionDy.get("id"));
                    parentEntity.set("id", parentOrgVersionDy.get("id"));
                    addOrgDy.set("parentorg", parentEntity);
                } else {
                    addOrgDy.set("parentorg", dbOrgMap.get(parentOrgVersionDy.getLong("boid")));
                }

            } else {
                // Rows without a parent clear any parent the loaded record had.
                addOrgDy.set("parentorg", null);
            }
            addOrgDy.set("otclassify", 1010L);
            addOrgDy.set("otclassify_id", 1010L);

            // 临时组织的默认操作状态
            addOrgDy.set("status", "A");
            addOrgDy.set("enable", "1");
            addOrgList.add(addOrgDy);

            // 编码不为空时，为该组织设置编码规则的初始化标记
            String number = addOrgDy.getString("number");
            if (HRStringUtils.isNotEmpty(number)) {
                // The variable name is the org id followed by a fixed suffix, so each record with
                // a number gets its own marker in the one shared option.
                operateOption.setVariableValue(orgId + "coderule_billno_from_initAbstractCodeRule",
                        "coderule_billno_from_init_value_of_operation");
            }
        }
        // 补充标志，标识由此操作发起的暂存
        operateOption.setVariableValue("OP_ADD_ORG_TEMP_TAG", Boolean.TRUE.toString());
        // 需要屏蔽权限校验
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
        operateOption.setVariableValue("orgPermEntity", "homs_orgbatchchgbill");

        List<String> errorMsgList = Lists.newArrayList();
        // Records are saved one at a time, each with a new service, so one failure does not stop
        // the others. The index matches the row position because exactly one record is added per
        // row.
        for (int index = 0; index < addOrgList.size(); index++) {
            DynamicObject addOrg = addOrgList.get(index);
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperationResult saveResult = opImpl.localInvokeOperation("save",
                    new DynamicObject[]{addOrg}, operateOption);
            if (!saveResult.isSuccess()) {
                List<IOperateInfo> errorOrValidateInfo = saveResult.getAllErrorOrValidateInfo();
                for (IOperateInfo operateInfo : errorOrValidateInfo) {
                    errorMsgList.add(operateInfo.getMessage());
                }
            } else {
                // On success, reads back the id and number of the saved record and copies them
                // onto the input row, so the row carries what was actually stored.
                DynamicObject[] dbOrgEntityDys = OrgRepository.getInstance().queryOrgDys("id,number",
                        new QFilter("id", "in", saveResult.getSuccessPkIds()));
                DynamicObject dbOrgEntityDy = dbOrgEntityDys[0];
                DynamicObject orgEntity = orgEntities[index];
                orgEntity.set("adminorg_id", dbOrgEntityDy.get("id"));
                orgEntity.set("number", dbOrgEntityDy.getString("number"));
            }
        }
        // All failure messages are joined with line separators and thrown as one KDBizException
        // after every row has been tried, which aborts the operation.
        if (!errorMsgList.isEmpty()) {
            throw new KDBizException(String.join(System.lineSeparator(), errorMsgList));
        }
    }
}
