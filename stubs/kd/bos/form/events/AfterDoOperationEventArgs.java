/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, OperationResult operationResult) {
        super(source);
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
