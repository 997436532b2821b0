/* Stand-in for the host platform's result of an operation: success, the saved primary keys, validation errors. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
	private boolean success = true;
	private final List<Object> successPkIds = new ArrayList<>();
	private final ValidateResultCollection validateResult = new ValidateResultCollection();

	public boolean isSuccess() {
		return success && validateResult.isSuccess();
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}
}
