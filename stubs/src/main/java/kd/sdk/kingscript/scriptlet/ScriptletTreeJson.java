/* Stand-in for the script SDK's code fragment tree node: a group (type 0) or fragment (type 1) with
 * its id, import code, code and children. */
package kd.sdk.kingscript.scriptlet;

import java.util.ArrayList;
import java.util.List;

public class ScriptletTreeJson {

	private final String id;
	private final String name;
	private final String importCode;
	private final int type;
	private String code;
	private final List<ScriptletTreeJson> children = new ArrayList<>();

	public ScriptletTreeJson(String id, String name, String importCode, int type) {
		this.id = id;
		this.name = name;
		this.importCode = importCode;
		this.type = type;
	}

	public void addChild(ScriptletTreeJson child) {
		children.add(child);
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImportCode() {
		return importCode;
	}

	public int getType() {
		return type;
	}

	public String getCode() {
		return code;
	}

	public List<ScriptletTreeJson> getChildren() {
		return children;
	}
}
