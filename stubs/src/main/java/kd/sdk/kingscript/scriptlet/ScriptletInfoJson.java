/* Stand-in for the script SDK's code fragment: id and code. */
package kd.sdk.kingscript.scriptlet;

public class ScriptletInfoJson {

	private final String id;
	private final String data;

	public ScriptletInfoJson(String id, String data) {
		this.id = id;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public String getData() {
		return data;
	}
}
