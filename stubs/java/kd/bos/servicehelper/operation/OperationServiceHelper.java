/*
 * Stand-in for the host's operation service: runs an operation of an entity on rows through the
 * stand-in engine.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return new OperationServiceImpl().invokeOperation(operationKey, entityName, dataEntities, option);
    }
}
