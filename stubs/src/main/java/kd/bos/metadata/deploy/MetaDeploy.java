/* Stand-in for the host platform's metadata deployer: saves the script rows of a deploy file into their table. */
package kd.bos.metadata.deploy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MetaDeploy {
	public MetaDeploy(DeployParameter parameter) {
		// one host: the app group needs no routing
	}

	public void deployScript(String content) {
		List<DynamicObject> scripts = DeployScript.create(content).getScripts();
		SaveServiceHelper.save(scripts.toArray(new DynamicObject[0]));
	}
}
