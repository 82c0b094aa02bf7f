// Stand-in for the host platform's AfterDoOperationEventArgs.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class AfterDoOperationEventArgs {

    private final String operateKey;
    private final OperationResult operationResult;
    private FormOperate source;

    public AfterDoOperationEventArgs(String operateKey, OperationResult operationResult) {
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public AfterDoOperationEventArgs(FormOperate source, OperationResult operationResult) {
        this(source.getOperateKey(), operationResult);
        this.source = source;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public Object getSource() {
        return source;
    }
}
