/* Stand-in for the host platform's form control base: a keyed control of a view, with click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
	private String key;
	private IFormView view;
	private final List<ClickListener> clickListeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public void addClickListener(ClickListener listener) {
		clickListeners.add(listener);
	}

	/** Host side: the user clicks this control; every registered ClickListener hears it. */
	public void click() {
		EventObject evt = new EventObject(this);
		for (ClickListener listener : new ArrayList<>(clickListeners)) {
			listener.click(evt);
		}
	}
}
