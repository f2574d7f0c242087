/*
 * Stand-in for the admin-organisation service's helper of organisation rows: runs an operation of
 * haos_adminorgdetail through the engine, with the given option variables.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AdminOrgDetailHelper {

    public OperationResult executeOperate(String operationKey, DynamicObject[] dataEntities, Map<String, String> variables) {
        OperateOption option = OperateOption.create();
        variables.forEach(option::setVariableValue);
        return OperationServiceHelper.executeOperate(operationKey, "haos_adminorgdetail", dataEntities, option);
    }
}
