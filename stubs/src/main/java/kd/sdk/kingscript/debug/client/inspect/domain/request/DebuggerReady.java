/* Stand-in for the script SDK's debugger protocol builder of "Debugger.ready". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerReady {

	public static String createForApi(long cid) {
		return ProtocolMessage.of(cid, "Debugger.ready");
	}
}
