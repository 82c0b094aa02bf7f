// Stand-in for the host platform's OperationServiceHelper: runs an operation on the given objects
// the way the platform does (host.Operations), with no plug-ins registered.
package kd.bos.servicehelper.operation;

import java.util.Collections;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.run(Collections.emptyList(), operationKey, entityNumber, dataEntities);
    }
}
