/* Stand-in for the host platform's operation options: string variables handed to operation plugins. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	public String getVariableValue(String name) {
		if (!variables.containsKey(name)) {
			throw new IllegalArgumentException("no operate option variable " + name);
		}
		return variables.get(name);
	}

	public boolean containsVariable(String name) {
		return variables.containsKey(name);
	}
}
