/*
 * Stand-in for the admin-organisation service's operation runner.
 */
package kd.hr.haos.common.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class OpExecuteUtils {

    private OpExecuteUtils() {
    }

    /** Runs the operation up to its validation only, on a copy of the option. */
    public static OperationResult executeOpOnlyVerify(String operationKey, String entityName, DynamicObject[] rows,
                                                      OperateOption option) {
        OperateOption verify = OperateOption.create();
        verify.mergeValue(option);
        verify.setVariableValue("onlyvalidate", "true");
        return OperationServiceHelper.executeOperate(operationKey, entityName, rows, verify);
    }
}
