/* Stand-in for the script SDK's engine options: hands out the engine's security controller. */
package kd.sdk.kingscript.engine;

import kd.sdk.kingscript.security.DefaultSecurityController;
import kd.sdk.kingscript.security.SecurityController;

public class KingScriptEngineOptions {

	public SecurityController getCachedSecurityController() {
		return DefaultSecurityController.INSTANCE;
	}
}
