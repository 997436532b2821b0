/* Stand-in for the script SDK's debugger protocol builder of "Debugger.stepInto". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerStepInto {

	public static String createForApi(long cid) {
		return ProtocolMessage.of(cid, "Debugger.stepInto");
	}
}
