/* Stand-in for the script SDK's debugger value argument (a DevTools CallArgument: value,
 * unserializableValue or objectId), as the API layer binds it from JSON. */
package kd.sdk.kingscript.debug.client.inspect.domain.type;

public class RuntimeCallFrame {

	private Object value;
	private String unserializableValue;
	private String objectId;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getUnserializableValue() {
		return unserializableValue;
	}

	public void setUnserializableValue(String unserializableValue) {
		this.unserializableValue = unserializableValue;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
}
