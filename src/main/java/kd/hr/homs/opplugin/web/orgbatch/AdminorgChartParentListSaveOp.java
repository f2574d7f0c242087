/*
 * Writes edits from the rows of an org-chart parent list back into stored batch-bill add rows, and
 * checks them first. Option variables carry an entry key and a JSON cache model. When the model is
 * present, a validator is registered for the operation. During the transaction, the stored add
 * rows of the bill are overwritten from the incoming rows and saved through a nested local save,
 * whose failure fails the operation. Without a cache model neither step runs.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.domain.batchbill.models.OrgBatchCheckCacheModel;
import kd.hr.homs.business.domain.orgfast.enums.EntryEntityEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * @description 组织架构拓扑维护
 */
public final class AdminorgChartParentListSaveOp extends HRCoreBaseBillOp {

    /**
     * Registers the chart validator only when the caller passed a non-empty cacheModel variable;
     * the entryKey variable is handed on as it is and may be null.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        Map<String, String> variables = this.getOption().getVariables();
        final String entryKey = variables.get("entryKey");
        String cacheModelStr = variables.get("cacheModel");
        if (HRStringUtils.isNotEmpty(cacheModelStr)) {
            OrgBatchCheckCacheModel cacheModel = SerializationUtils.fromJsonString(cacheModelStr, OrgBatchCheckCacheModel.class);
            // The deserialized model is marked with the parent-entry change type and the
            // billChartParent check type before the validator receives it, so the checks run in
            // that mode.
            cacheModel.setChangeType(EntryEntityEnum.parentEntry.getChangeType());
            cacheModel.setCheckType("billChartParent");
            e.addValidator(new AdminorgChartSaveValidator(entryKey, cacheModel));
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Reads the same cacheModel variable again and deserializes a separate copy, whose effect
        // date becomes the start date of every updated row.
        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, String> variables = this.getOption().getVariables();
        String cacheModelStr = variables.get("cacheModel");
        if (HRStringUtils.isNotEmpty(cacheModelStr)) {
            OrgBatchCheckCacheModel cacheModel = SerializationUtils.fromJsonString(cacheModelStr, OrgBatchCheckCacheModel.class);
            for (DynamicObject parentChartDy : dataEntities) {
                DynamicObjectCollection dynamicObjects = parentChartDy.getDynamicObjectCollection("entryentity");
                // Requires at least one row in entryentity; the bill id comes from the first row,
                // and all rows are treated as belonging to that bill.
                Long billId = dynamicObjects.get(0).getLong("billid");
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentityadd");
                QFilter qFilter = new QFilter("billid", "=", billId);
                qFilter.and(new QFilter("changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_ADD));
                // Loads only the stored rows of this bill whose change type is add, so rows of
                // other change types are never touched here.
                DynamicObject[] oldDys = serviceHelper.loadDynamicObjectArray(qFilter.toArray());
                DynamicObjectCollection entityCollection = new DynamicObjectCollection();
                // Indexes incoming rows by id; Collectors.toMap throws IllegalStateException if
                // two rows share an id.
                Map<Long, DynamicObject> map = dynamicObjects.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
                for (DynamicObject oldDy : oldDys) {
                    // Only stored rows with a matching incoming id are updated. Incoming rows
                    // without a stored counterpart are ignored, and stored rows absent from the
                    // input stay as they are.
                    if (map.containsKey(oldDy.getLong("id"))) {
                        DynamicObject newDy = map.get(oldDy.getLong("id"));
                        oldDy.set("adminorg", newDy.get("adminorg"));
                        oldDy.set("number", newDy.get("number"));
                        oldDy.set("name", newDy.get("name"));
                        oldDy.set("parentorg", newDy.get("parentorg"));
                        oldDy.set("simplename", newDy.get("simplename"));
                        oldDy.set("adminorgtype", newDy.get("adminorgtype"));
                        oldDy.set("establishmentdate", newDy.get("establishmentdate"));
                        oldDy.set("corporateorg", newDy.get("corporateorg"));
                        oldDy.set("tobedisableflag", newDy.get("tobedisableflag"));
                        oldDy.set("changescene", newDy.get("changescene"));
                        oldDy.set("changereason", newDy.get("changereason"));
                        oldDy.set("changedescription", newDy.get("changedescription"));
                        oldDy.set("adminorglayer", newDy.get("adminorglayer"));
                        oldDy.set("adminorgfunction", newDy.get("adminorgfunction"));
                        oldDy.set("companyarea", newDy.get("companyarea"));
                        oldDy.set("city", newDy.get("city"));
                        oldDy.set("workplace", newDy.get("workplace"));
                        oldDy.set("index", newDy.get("index"));
                        // Every updated row gets the cache model's effect date as bsed and is
                        // enabled, whatever the incoming row held.
                        oldDy.set("bsed", cacheModel.getEffectDate());
                        oldDy.set("enable", "1");
                        entityCollection.add(oldDy);
                    }
                }
                // The nested save runs only when at least one row matched, so an entity with no
                // matching rows causes no save call.
                if (!entityCollection.isEmpty()) {
                    OperationServiceImpl opImpl = new OperationServiceImpl();
                    // The permission-skip variables are written onto this operation's own option,
                    // which is then passed to the nested save, so they stay set on it for the rest
                    // of the operation.
                    this.operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
                    this.operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
                    this.operateOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
                    OperationResult saveResult = opImpl.localInvokeOperation("save", entityCollection.toArray(new DynamicObject[0]), this.operateOption);
                    // A failed save throws its messages, joined by line separators, which rolls the
                    // operation back.
                    if (!saveResult.isSuccess()) {
                        throw new KDBizException(saveResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                                .collect(Collectors.joining(System.lineSeparator())));
                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
