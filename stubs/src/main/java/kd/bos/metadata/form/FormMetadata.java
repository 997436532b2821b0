/* Stand-in for the host platform's design-time form metadata: the form's items (fields, entries, other controls). */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
	private final List<ControlAp<?>> items = new ArrayList<>();

	public List<ControlAp<?>> getItems() {
		return items;
	}
}
