/* Stand-in for the script SDK's debugger protocol builder of "Debugger.disable". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerDisable {

	public static String createForApi(long cid) {
		return ProtocolMessage.of(cid, "Debugger.disable");
	}
}
