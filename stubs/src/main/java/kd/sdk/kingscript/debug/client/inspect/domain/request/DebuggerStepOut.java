/* Stand-in for the script SDK's debugger protocol builder of "Debugger.stepOut". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerStepOut {

	public static String createForApi(long cid) {
		return ProtocolMessage.of(cid, "Debugger.stepOut");
	}
}
