/* Stand-in for the host platform's combo box field editor: keeps the items set by the plugin. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
	private List<ComboItem> comboItems = new ArrayList<>();

	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = new ArrayList<>(comboItems);
	}

	/** Host side: the items offered. */
	public List<ComboItem> getComboItems() {
		return comboItems;
	}
}
