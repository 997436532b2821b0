/* Stand-in for the script SDK's debugger protocol builder of "Debugger.go". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerGo {

	public static String createForApi(long cid) {
		return ProtocolMessage.of(cid, "Debugger.go");
	}
}
