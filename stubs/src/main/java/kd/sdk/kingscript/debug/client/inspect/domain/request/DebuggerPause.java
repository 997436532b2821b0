/* Stand-in for the script SDK's debugger protocol builder of "Debugger.pause". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerPause {

	public static String createForApi(long cid) {
		return ProtocolMessage.of(cid, "Debugger.pause");
	}
}
