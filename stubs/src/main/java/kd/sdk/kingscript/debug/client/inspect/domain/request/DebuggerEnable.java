/* Stand-in for the script SDK's debugger protocol builder of "Debugger.enable". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerEnable {

	public static String createForApi(long cid) {
		return ProtocolMessage.of(cid, "Debugger.enable");
	}
}
