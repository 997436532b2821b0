/* Stand-in for the script SDK's debugger protocol builder of "Debugger.stepOver". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerStepOver {

	public static String createForApi(long cid) {
		return ProtocolMessage.of(cid, "Debugger.stepOver");
	}
}
