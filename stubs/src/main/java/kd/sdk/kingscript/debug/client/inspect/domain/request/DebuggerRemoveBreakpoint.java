/* Stand-in for the script SDK's debugger protocol builder of "Debugger.removeBreakpoint". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerRemoveBreakpoint {

	public static String createForApi(long cid, String breakpointId) {
		return ProtocolMessage.of(cid, "Debugger.removeBreakpoint", "breakpointId", breakpointId);
	}
}
