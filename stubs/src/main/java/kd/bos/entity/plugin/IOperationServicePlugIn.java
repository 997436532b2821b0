/* Stand-in for the host platform's operation plugin interface: the steps of an operation on its data entities. */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public interface IOperationServicePlugIn {
	void setOption(OperateOption option);

	void setOperationResult(OperationResult operationResult);

	default void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	default void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}
}
