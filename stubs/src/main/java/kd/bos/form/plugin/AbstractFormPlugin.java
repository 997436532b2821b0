/* Stand-in for the host platform's form plugin base: view, model, controls, page cache and listener registration. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.host.FormView;

/**
 * addItemClickListeners here ignores its keys and registers the plugin on the host FormView
 * itself, so it hears item clicks of every toolbar on the page. The platform registers it only on
 * the toolbars whose keys are given.
 */
public class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
	private IFormView view;

	@Override
	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	/** Registers this plugin as click listener of each control. */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			view.getControl(key).addClickListener(this);
		}
	}

	/** Registers this plugin for the item clicks of the page's toolbars. */
	public void addItemClickListeners(String... keys) {
		((FormView) view).addItemClickListener(this);
	}

	@Override
	public void initialize() {
	}

	@Override
	public void registerListener(EventObject e) {
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	@Override
	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void afterLoadData(EventObject e) {
	}

	@Override
	public void afterBindData(EventObject e) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
	}

	@Override
	public void click(EventObject evt) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}
}
