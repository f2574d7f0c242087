/*
 * Stand-in for the host's operation engine. It runs one operation of an entity's metadata on
 * rows: creates the plug-ins, onPreparePropertys, onAddValidators, then the metadata's validators
 * (each sees the findings of the ones before); rows with errors are dropped; onlyvalidate=true
 * stops there; with rows left, inside one transaction (nested operations join it as savepoints):
 * beginOperationTransaction, the type's own storing unless cancelled, endOperationTransaction;
 * then afterExecuteOperationTransaction. An exception rolls the transaction back and comes out as
 * a failed result. Types: save, submit (billstatus B), audit (C), delete, enable ("1"),
 * disable ("0"), donothing.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;

public class OperationServiceImpl {

    /** Runs the operation on rows of the entity the rows belong to. */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        if (dataEntities.length == 0) {
            return new OperationResult();
        }
        return invokeOperation(operationKey, dataEntities[0].getDataEntityType().getName(), dataEntities, option);
    }

    public OperationResult invokeOperation(String operationKey, String entityName, DynamicObject[] dataEntities,
                                           OperateOption option) {
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        try {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
            MainEntityType.Operation operation = type.getOperations().get(operationKey);
            if (operation == null) {
                throw new IllegalArgumentException("Entity " + entityName + " has no operation " + operationKey);
            }
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (String name : operation.getPlugins()) {
                AbstractOperationServicePlugIn plugin = newInstance(name);
                plugin.prepare(operateOption, operationKey, result);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            plugins.forEach(plugin -> plugin.onPreparePropertys(prepareArgs));
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            plugins.forEach(plugin -> plugin.onAddValidators(validatorArgs));
            List<AbstractValidator> validators = new ArrayList<>(validatorArgs.getValidators());
            for (String name : operation.getValidators()) {
                validators.add(newInstance(name));
            }
            String opType = operation.getType();
            if ("save".equals(opType) || "submit".equals(opType)) {
                for (DynamicObject row : dataEntities) {
                    ORM.create().assignIds(row);
                }
            }
            DynamicObject[] rows = validate(validators, dataEntities, operateOption, operationKey, result);
            if ("true".equals(operateOption.getVariableValue("onlyvalidate")) || rows.length == 0) {
                for (DynamicObject row : rows) {
                    result.getSuccessPkIds().add(row.getPkValue());
                }
                return result;
            }
            DB.begin();
            try {
                BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(rows);
                plugins.forEach(plugin -> plugin.beginOperationTransaction(beginArgs));
                if (!beginArgs.isCancelOperation()) {
                    store(opType, type, beginArgs.getDataEntities());
                }
                EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(beginArgs.getDataEntities());
                plugins.forEach(plugin -> plugin.endOperationTransaction(endArgs));
            } catch (RuntimeException e) {
                DB.rollback();
                throw e;
            }
            DB.commit();
            for (DynamicObject row : rows) {
                result.getSuccessPkIds().add(row.getPkValue());
            }
            AfterOperationArgs afterArgs = new AfterOperationArgs(rows);
            plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(afterArgs));
        } catch (RuntimeException e) {
            result.getSuccessPkIds().clear();
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            result.addErrorInfo(new OperateErrorInfo(result.getMessage(), ErrorLevel.FatalError, null));
        }
        return result;
    }

    /** Runs the validators on every row; returns the rows without errors. */
    private DynamicObject[] validate(List<AbstractValidator> validators, DynamicObject[] dataEntities,
                                     OperateOption option, String operationKey,
                                     OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        ValidateResultCollection results = result.getValidateResult();
        ValidateContext context = new ValidateContext(results, option);
        Set<Object> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            validator.prepare(extended, option, operationKey, context);
            validator.initialize();
            validator.validate();
            results.addValidateError(validator.getValidateResult());
            validator.getValidateResult().getAllErrorInfo().forEach(error -> failed.add(error.getPkValue()));
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : dataEntities) {
            if (!failed.contains(row.getPkValue())) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    private void store(String opType, MainEntityType type, DynamicObject[] rows) {
        ORM orm = ORM.create();
        switch (opType) {
            case "save":
            case "submit":
                for (DynamicObject row : rows) {
                    if (type.getProperty("billstatus") != null
                            && ("submit".equals(opType) || row.getString("billstatus") == null)) {
                        row.set("billstatus", "submit".equals(opType) ? "B" : "A");
                    }
                }
                orm.save(rows);
                break;
            case "audit":
                setAndSave(orm, rows, "billstatus", "C");
                break;
            case "enable":
                setAndSave(orm, rows, "enable", "1");
                break;
            case "disable":
                setAndSave(orm, rows, "enable", "0");
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : rows) {
                    ids.add(row.getPkValue());
                }
                orm.delete(type, ids);
                break;
            default:
                break;
        }
    }

    private void setAndSave(ORM orm, DynamicObject[] rows, String property, String value) {
        for (DynamicObject row : rows) {
            row.set(property, value);
        }
        orm.save(rows);
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
