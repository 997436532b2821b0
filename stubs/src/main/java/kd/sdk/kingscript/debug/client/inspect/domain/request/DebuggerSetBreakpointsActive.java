/* Stand-in for the script SDK's debugger protocol builder of "Debugger.setBreakpointsActive". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerSetBreakpointsActive {

	public static String createForApi(long cid, boolean active) {
		return ProtocolMessage.of(cid, "Debugger.setBreakpointsActive", "active", active);
	}
}
