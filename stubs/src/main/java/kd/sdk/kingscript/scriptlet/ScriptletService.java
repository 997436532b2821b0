/* Stand-in for the script SDK's code fragment service: create() resolves the implementation registered
 * in kd-services.properties. */
package kd.sdk.kingscript.scriptlet;

import java.util.List;

import kd.bos.service.ServiceFactory;

public abstract class ScriptletService {

	public static ScriptletService create() {
		return (ScriptletService) ServiceFactory.getService(ScriptletService.class.getName());
	}

	public abstract List<ScriptletTreeJson> getCodeEditorFragmentTree();

	public abstract List<ScriptletInfoJson> getCodeEditorFragment(String[] ids);
}
