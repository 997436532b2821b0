/* Stand-in for the script SDK's debugger protocol builder of "Debugger.resume". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerResume {

	public static String createForApi(long cid) {
		return ProtocolMessage.of(cid, "Debugger.resume");
	}
}
