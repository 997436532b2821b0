/* Stand-in for the host platform's tab container: the active tab and the tab select listeners. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.host.MetaXml;

public class Tab extends Control {
	private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
	private String currentTab;

	public void addTabSelectListener(TabSelectListener listener) {
		tabSelectListeners.add(listener);
	}

	/** The active tab; before any selection the metadata's active="..." of this control. */
	public String getCurrentTab() {
		if (currentTab == null && getView() != null) {
			MetaXml meta = MetaXml.get(getView().getFormShowParameter().getFormId());
			MetaXml.Control c = meta == null ? null : meta.controls.get(getKey());
			currentTab = c == null ? null : c.attributes.get("active");
		}
		return currentTab;
	}

	/** The plugin activates a tab: the client selects it, so the listeners hear it as a selection. */
	public void activeTab(String key) {
		select(key);
	}

	/** Host side: the user selects this tab. */
	public void select(String key) {
		currentTab = key;
		TabSelectEvent evt = new TabSelectEvent(this, key);
		for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
			listener.tabSelected(evt);
		}
	}
}
