/* Stand-in for the host platform's entry grid control: selected and focused rows, row click and hyperlink listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
	private int[] selectRows = new int[0];
	private int focusRow = -1;

	/** What the client reports of the grid: the focused row (-1 for none, or when the entry no longer has it). */
	public class EntryState {
		public int getFocusRow() {
			return focusRow < rowCount() ? focusRow : -1;
		}
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperLinkListeners.add(listener);
	}

	/** The ticked rows that the entry still has (rows the plugin removed are no longer ticked). */
	public int[] getSelectRows() {
		return Arrays.stream(selectRows).filter(row -> row < rowCount()).toArray();
	}

	private int rowCount() {
		return getView().getModel().getEntryRowCount(getKey());
	}

	public EntryState getEntryState() {
		return new EntryState();
	}

	// ---- host side: what the user does ----

	/** Host side: the user ticks these rows (the selection is exactly these). */
	public void selectRows(int... rows) {
		selectRows = rows.clone();
	}

	/** Host side: the user puts the focus on the row; it becomes the model's current row of this entry. */
	public void focusRow(int row) {
		focusRow = row;
		getView().getModel().setEntryCurrentRowIndex(getKey(), row);
	}

	/** Host side: the user double-clicks the row (focus, then the double click listeners). */
	public void doubleClick(int row) {
		focusRow(row);
		RowClickEvent evt = new RowClickEvent(this);
		for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
			listener.entryRowDoubleClick(evt);
		}
	}

	/** Host side: the user clicks the hyperlink of that field in the row. */
	public void hyperlinkClick(String fieldKey, int row) {
		focusRow(row);
		HyperLinkClickEvent evt = new HyperLinkClickEvent(this, row);
		for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
			listener.hyperLinkClick(evt);
		}
	}
}
