/* Stand-in for the host platform's form view interface: what plugins ask of an open page. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
	String getPageId();

	FormShowParameter getFormShowParameter();

	IDataModel getModel();

	IPageCache getPageCache();

	<T extends Control> T getControl(String key);

	IFormView getParentView();

	/** Another open page of the session, by page id (null when none). */
	IFormView getView(String pageId);

	Object getService(Class<?> serviceType);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void updateView(String key);

	void showForm(FormShowParameter parameter);

	void returnDataToParent(Object returnData);

	void close();

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBackListener);

	void addClientCallBack(String name);

	void addClientCallBack(String name, int delayMillis);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showSuccessNotification(String message, int duration);

	void showErrMessage(String message, String title);

	/** Takes over the actions another view has pending for the browser. */
	void sendFormAction(IFormView view);

	/** The actions pending for the browser (taken: they are sent once). */
	Object getActionResult();
}
