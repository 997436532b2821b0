/* Stand-in for the host platform's hyperlink click in a grid cell. */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
	private final int rowIndex;

	public HyperLinkClickEvent(Object source, int rowIndex) {
		super(source);
		this.rowIndex = rowIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
