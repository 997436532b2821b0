/* Stand-in for the script SDK's debugger value argument (a DevTools CallArgument: its value),
 * as the API layer binds it from JSON. */
package kd.sdk.kingscript.debug.client.inspect.domain.type;

public class RuntimeCallFrame {

	private Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
