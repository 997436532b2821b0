/* Stand-in for the host platform's entry grid row click event (source: the grid). */
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
	public RowClickEvent(Object source) {
		super(source);
	}
}
