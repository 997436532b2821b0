/* Stand-in for the host platform's client callback event, fired when the browser calls back. */
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
	private final String name;

	public ClientCallBackEvent(Object source, String name) {
		super(source);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
