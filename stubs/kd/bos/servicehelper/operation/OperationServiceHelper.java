// Stand-in for the host platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an operation of an entity
// (its registered plug-ins, validators and effect) on records given as ids or as objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return OperationEngine.execute(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        if (pkIds instanceof DynamicObject[]) {
            return executeOperate(operationKey, entityNumber, (DynamicObject[]) pkIds, option);
        }
        return OperationEngine.execute(operationKey, entityNumber, OperationEngine.load(entityNumber, pkIds), option);
    }
}
