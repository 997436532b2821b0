/* Stand-in for the script SDK's debugger protocol builder of "Debugger.prepare"; without script
 * paths, or with a blank one, the arguments do not parse (IllegalArgumentException). */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class DebuggerPrepare {

	public static String createForApi(long cid, String enginePoolName, String... scriptPaths) {
		if (scriptPaths == null || scriptPaths.length == 0 || StringUtils.isAnyBlank(scriptPaths)) {
			throw new IllegalArgumentException("scriptPaths: " + Arrays.toString(scriptPaths));
		}
		return ProtocolMessage.of(cid, "Debugger.prepare", "enginePoolName", enginePoolName,
				"scriptPaths", scriptPaths);
	}
}
