/*
 * Stand-in for the host platform's page (view): built from the form's metadata with its model, page cache,
 * controls and plugins; runs the opening lifecycle, child pages, confirms, client callbacks and operations, and
 * keeps notifications, visible/enable flags and the actions for the browser so the host can read them.
 * The public methods below the IFormView part are the host's user actions (see stubs/README.md).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
	private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
			"kd.bos.form.field.", "kd.bos.ext.form.control."};

	/** A message the page showed: kind tip, error, success, message, errmessage, confirm or cancel. */
	public record Notice(String kind, String text) {
	}

	private final FormShowParameter parameter;
	private final FormView parent;
	private final MetaXml meta;
	private final FormDataModel model;
	private final boolean loaded;
	private final boolean billList;
	private final PageCache pageCache;
	private final FormViewPluginProxy proxy = new FormViewPluginProxy();
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final Map<String, Boolean> enable = new HashMap<>();
	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
	private final List<Map<String, Object>> actions = new ArrayList<>();
	private final List<Notice> notices = new ArrayList<>();
	private final List<String> clientCallBacks = new ArrayList<>();
	private final List<FormView> children = new ArrayList<>();
	private ConfirmCallBackListener confirm;
	private Object returnData;
	private boolean closed;
	private String cancelMessage;

	/** Opens a page for the current session as the host does (no parent page). */
	public static FormView open(FormShowParameter parameter) {
		return open(parameter, null);
	}

	private static FormView open(FormShowParameter p, FormView parent) {
		if (p.getPageId() == null) {
			p.setPageId(UUID.randomUUID().toString().replace("-", ""));
		}
		if (parent != null) {
			p.setParentPageId(parent.getPageId());
			p.setRootPageId(parent.parameter.getRootPageId());
			p.setSessionId(parent.parameter.getSessionId());
		} else {
			if (p.getRootPageId() == null) {
				p.setRootPageId(p.getPageId());
			}
			if (p.getSessionId() == null) {
				p.setSessionId(RequestContext.get().getGlobalSessionId());
			}
		}
		FormView view = new FormView(p, parent);
		view.start();
		return view;
	}

	private FormView(FormShowParameter parameter, FormView parent) {
		this.parameter = parameter;
		this.parent = parent;
		this.pageCache = new PageCache(parameter.getPageId());
		MetaXml formMeta = MetaXml.get(parameter.getFormId());
		String entityId = parameter.getFormId();
		billList = formMeta == null && parameter instanceof ListShowParameter;
		if (billList) {
			// a plain list of a bill: the bill's metadata, its list plugins in the attribute "listplugin"
			entityId = ((ListShowParameter) parameter).getBillFormId();
			formMeta = MetaXml.get(entityId);
		}
		if (formMeta == null) {
			throw new IllegalArgumentException("no metadata for form " + parameter.getFormId());
		}
		this.meta = formMeta;
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
		Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
		this.loaded = pk != null;
		DynamicObject data = loaded ? BusinessDataServiceHelper.loadSingle(pk, entityId) : new DynamicObject(type);
		if (loaded && parameter.getStatus() == OperationStatus.ADDNEW) {
			parameter.setStatus(OperationStatus.EDIT);
		}
		this.model = new FormDataModel(type, data, this::propertyChanged);
	}

	private List<String> pluginClasses() {
		if (billList) {
			String list = meta.attributes.get("listplugin");
			return list == null ? new ArrayList<>() : List.of(list.split(","));
		}
		return meta.plugins;
	}

	private void start() {
		pageCache.put(FormShowParameter.class.getSimpleName(), parameter.toJson());
		SessionManager.getCurrent().put(this);
		for (String className : pluginClasses()) {
			IFormPlugin plugin = (IFormPlugin) newInstance(className.trim());
			plugin.setView(this);
			proxy.getPlugIns().add(plugin);
		}
		EventObject e = new EventObject(this);
		firePlugins(IFormPlugin::initialize);
		firePlugins(p -> p.registerListener(e));
		PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, parameter);
		firePlugins(p -> p.preOpenForm(pre));
		if (pre.isCancel()) {
			cancelMessage = pre.getCancelMessage();
			notice("cancel", cancelMessage);
			closed = true;
			SessionManager.getCurrent().remove(getPageId());
			pageCache.clear();
			if (parent != null) {
				parent.notice("message", cancelMessage);
			}
			return;
		}
		if (loaded) {
			firePlugins(p -> p.afterLoadData(e));
		} else {
			firePlugins(p -> p.afterCreateNewData(e));
		}
		firePlugins(p -> p.afterBindData(e));
	}

	private static Object newInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("cannot create " + className, ex);
		}
	}

	private void firePlugins(Consumer<IFormPlugin> event) {
		for (IFormPlugin plugin : new ArrayList<>(proxy.getPlugIns())) {
			event.accept(plugin);
		}
	}

	private void propertyChanged(DynamicProperty property) {
		PropertyChangedArgs args = new PropertyChangedArgs(property);
		firePlugins(p -> p.propertyChanged(args));
	}

	private void action(String name, Object value) {
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("a", name);
		a.put("p", value);
		actions.add(a);
	}

	private void notice(String kind, String text) {
		notices.add(new Notice(kind, text));
		action(kind, text);
	}

	// ---- IFormView ----

	@Override
	public String getPageId() {
		return parameter.getPageId();
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	/** One control per key: the metadata's control type, an EntryGrid for an entry, else a plain Control. */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		Control control = controls.get(key);
		if (control == null) {
			MetaXml.Control c = meta.controls.get(key);
			if (c != null && c.type != null) {
				control = (Control) newInstance(controlClass(c.type));
			} else if (meta.entries.containsKey(key)) {
				control = new EntryGrid();
			} else {
				control = new Control();
			}
			control.setKey(key);
			control.setView(this);
			controls.put(key, control);
		}
		return (T) control;
	}

	private static String controlClass(String simpleName) {
		for (String pkg : CONTROL_PACKAGES) {
			try {
				return Class.forName(pkg + simpleName).getName();
			} catch (ClassNotFoundException ex) {
				// next package
			}
		}
		throw new IllegalArgumentException("no control class " + simpleName);
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public IFormView getView(String pageId) {
		return SessionManager.getCurrent().getView(pageId);
	}

	@Override
	public Object getService(Class<?> serviceType) {
		// Any service type other than FormViewPluginProxy gives null in this stub, while the
		// platform's view also serves other service types.
		return serviceType == FormViewPluginProxy.class ? proxy : null;
	}

	@Override
	public void setVisible(Boolean flag, String... keys) {
		for (String key : keys) {
			visible.put(key, flag);
			action("setVisible", key + "=" + flag);
		}
	}

	@Override
	public void setEnable(Boolean flag, String... keys) {
		for (String key : keys) {
			enable.put(key, flag);
			action("setEnable", key + "=" + flag);
		}
	}

	@Override
	public void updateView(String key) {
		action("updateView", key);
	}

	/** Opens the child page (its parent page, root page and session are this page's). */
	@Override
	public void showForm(FormShowParameter p) {
		action("showForm", p.getFormId());
		children.add(open(p, this));
	}

	@Override
	public void returnDataToParent(Object data) {
		this.returnData = data;
	}

	/** Closes the page; the parent's close callback plugin hears closedCallBack with the returned data. */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		SessionManager.getCurrent().remove(getPageId());
		pageCache.clear();
		if (parent != null) {
			parent.action("closeChild", getPageId());
			CloseCallBack callBack = parameter.getCloseCallBack();
			if (callBack != null && callBack.getPlugin() instanceof IFormPlugin) {
				((IFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
			}
		}
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBackListener) {
		// The options are ignored in this stub, whereas on the platform they choose the buttons of
		// the box. Only one confirm can wait at a time: a second call replaces the first listener,
		// so only the latest one hears answerConfirm.
		confirm = callBackListener;
		notice("confirm", message);
	}

	@Override
	public void addClientCallBack(String name) {
		addClientCallBack(name, 0);
	}

	@Override
	public void addClientCallBack(String name, int delayMillis) {
		// The delay is ignored in this stub: the name waits in clientCallBacks until the host
		// calls fireClientCallBack. The platform's browser calls back by itself once that many
		// milliseconds have passed.
		clientCallBacks.add(name);
		action("addClientCallBack", name);
	}

	@Override
	public void showTipNotification(String message) {
		notice("tip", message);
	}

	@Override
	public void showErrorNotification(String message) {
		notice("error", message);
	}

	@Override
	public void showSuccessNotification(String message) {
		notice("success", message);
	}

	@Override
	public void showSuccessNotification(String message, int duration) {
		// The duration is ignored in this stub, whereas the platform keeps the notification on
		// screen for that time.
		notice("success", message);
	}

	@Override
	public void showErrMessage(String message, String title) {
		notice("errmessage", message);
	}

	@Override
	public void sendFormAction(IFormView view) {
		if (view != this && view instanceof FormView) {
			actions.addAll(((FormView) view).actions);
			((FormView) view).actions.clear();
		}
	}

	@Override
	public Object getActionResult() {
		List<Map<String, Object>> result = new ArrayList<>(actions);
		actions.clear();
		return result;
	}

	/** Plugins registered by addItemClickListeners hear every toolbar item click of the page. */
	public void addItemClickListener(ItemClickListener listener) {
		if (!itemClickListeners.contains(listener)) {
			itemClickListeners.add(listener);
		}
	}

	// ---- host side: user actions ----

	/** Clicks a toolbar item: itemClick to the registered plugins, then the item's bound operation. */
	public void clickItem(String itemKey) {
		MetaXml.Item item = meta.items.get(itemKey);
		String operationKey = item == null ? null : item.operation;
		ItemClickEvent evt = new ItemClickEvent(this, itemKey);
		for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
			listener.itemClick(evt);
		}
		if (operationKey != null) {
			invokeOperation(operationKey);
		}
	}

	/** Changes a field as the user does (an entry field on the entry's current row): fires propertyChanged. */
	public void changeValue(String key, Object value) {
		model.setValue(key, value);
	}

	public OperationResult invokeOperation(String operationKey) {
		return invokeOperation(operationKey, OperateOption.create());
	}

	/**
	 * Runs an operation: beforeDoOperation (a cancel stops it), the operation plugins of that key on the page's
	 * data entity with the same option, a save for a "save" operation, its validation errors shown, then
	 * afterDoOperation. Returns null when cancelled.
	 */
	public OperationResult invokeOperation(String operationKey, OperateOption option) {
		FormOperate operate = new FormOperate(operationKey, option);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		firePlugins(p -> p.beforeDoOperation(before));
		if (before.isCancel()) {
			return null;
		}
		OperationResult result = new OperationResult();
		MetaXml.Operation op = meta.operations.get(operationKey);
		if (op != null) {
			DynamicObject[] dataEntities = {model.getDataEntity()};
			List<IOperationServicePlugIn> plugins = new ArrayList<>();
			for (String className : op.plugins) {
				IOperationServicePlugIn plugin = (IOperationServicePlugIn) newInstance(className);
				plugin.setOption(option);
				plugin.setOperationResult(result);
				plugins.add(plugin);
			}
			// Of the operation service plugin steps, only these two run in this stub, followed by
			// the save. There are no validators and no end or after transaction steps as on the
			// platform, so validation errors come only from what these plugins put into the
			// result.
			plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(dataEntities)));
			plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities)));
			if ("save".equals(op.type)) {
				SaveServiceHelper.save(dataEntities);
			}
			for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
				for (ValidationErrorInfo info : validateResult.getAllErrorInfo()) {
					notice("error", info.getMessage());
				}
			}
		}
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate);
		firePlugins(p -> p.afterDoOperation(after));
		return result;
	}

	/** Answers the pending confirm: the plugin of its listener hears confirmCallBack. */
	public void answerConfirm(MessageBoxResult answer) {
		if (confirm == null) {
			throw new IllegalStateException("no confirm is waiting for an answer");
		}
		ConfirmCallBackListener listener = confirm;
		confirm = null;
		((IFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), answer));
	}

	/** Fires a client callback the page asked for with addClientCallBack. */
	public void fireClientCallBack(String name) {
		if (!clientCallBacks.remove(name)) {
			throw new IllegalStateException("no client callback " + name + " is waiting");
		}
		ClientCallBackEvent e = new ClientCallBackEvent(this, name);
		firePlugins(p -> p.clientCallBack(e));
	}

	/** On a lookup list: returns the picked rows (primary keys) to the parent and closes. */
	public void pickRows(Object... primaryKeys) {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		for (Object pk : primaryKeys) {
			rows.add(new ListSelectedRow(pk));
		}
		returnDataToParent(rows);
		close();
	}

	// ---- host side: what the page shows ----

	public boolean isVisible(String key) {
		return visible.getOrDefault(key, Boolean.TRUE);
	}

	public boolean isEnable(String key) {
		return enable.getOrDefault(key, Boolean.TRUE);
	}

	public List<Notice> getNotices() {
		return notices;
	}

	/** The last message shown, or null. */
	public Notice lastNotice() {
		return notices.isEmpty() ? null : notices.get(notices.size() - 1);
	}

	public List<String> getClientCallBacks() {
		return clientCallBacks;
	}

	public List<FormView> getChildren() {
		return children;
	}

	/** The last child page opened by showForm, or null. */
	public FormView lastChild() {
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	public boolean isClosed() {
		return closed;
	}

	/** The message of a plugin that cancelled the opening, or null. */
	public String getCancelMessage() {
		return cancelMessage;
	}
}
