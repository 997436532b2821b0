/* Stand-in for the host platform's list box control: keeps the items added. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;

public class Listbox extends Control {
	private final List<ListboxItem> items = new ArrayList<>();

	public void addItems(List<ListboxItem> items) {
		this.items.addAll(items);
	}
}
