/* Stand-in for the host platform's script deploy unit: script rows written to and read from a plain XML deploy file. */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DeployScript {
	private final List<DynamicObject> scripts = new ArrayList<>();

	public List<DynamicObject> getScripts() {
		return scripts;
	}

	/** A deploy file of that name holding the scripts' rows (empty text when there is none). */
	public DeployFile toDeployFile(String fileName) {
		String content = scripts.isEmpty() ? "" : RowsXml.write("scripts", scripts.get(0).getDataEntityType(), scripts);
		return new DeployFile(fileName, content);
	}

	/** The scripts read back from a deploy file's text. */
	public static DeployScript create(String content) {
		DeployScript deploy = new DeployScript();
		deploy.scripts.addAll(RowsXml.read(content));
		return deploy;
	}
}
