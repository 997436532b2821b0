/* Stand-in for the host platform's operation started from a page: its key, option and result. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class FormOperate {
	private final String operateKey;
	private final OperateOption option;
	private final IFormView view;
	private OperationResult operationResult;

	public FormOperate(String operateKey, OperateOption option, IFormView view) {
		this.operateKey = operateKey;
		this.option = option;
		this.view = view;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public IFormView getView() {
		return view;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public void setOperationResult(OperationResult operationResult) {
		this.operationResult = operationResult;
	}
}
