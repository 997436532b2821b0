/* Stand-in for the host platform's form plugin interface: the page lifecycle and user events, each a no-op by default. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {
	void setView(IFormView view);

	default void initialize() {
	}

	default void registerListener(EventObject e) {
	}

	default void preOpenForm(PreOpenFormEventArgs e) {
	}

	default void afterCreateNewData(EventObject e) {
	}

	default void afterLoadData(EventObject e) {
	}

	default void afterBindData(EventObject e) {
	}

	default void propertyChanged(PropertyChangedArgs e) {
	}

	default void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	default void afterDoOperation(AfterDoOperationEventArgs args) {
	}

	default void clientCallBack(ClientCallBackEvent e) {
	}

	default void closedCallBack(ClosedCallBackEvent e) {
	}

	default void confirmCallBack(MessageBoxClosedEvent evt) {
	}
}
