/* Stand-in for the host platform's after-operation event (source: the FormOperate). */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final OperationResult operationResult;

	public AfterDoOperationEventArgs(Object source, OperationResult operationResult) {
		super(source);
		this.operationResult = operationResult;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}
}
