/* Stand-in for the host platform's operation plugin base: the operation's option and result. */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class AbstractOperationServicePlugIn implements IOperationServicePlugIn {
	private OperateOption option;
	private OperationResult operationResult;

	@Override
	public void setOption(OperateOption option) {
		this.option = option;
	}

	public OperateOption getOption() {
		return option;
	}

	@Override
	public void setOperationResult(OperationResult operationResult) {
		this.operationResult = operationResult;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}
}
