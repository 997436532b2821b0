/* Stand-in for the script SDK's debugger protocol builder of "Debugger.setBreakpointByUrl". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerSetBreakpointByUrl {

	public static String createForApi(long cid, String url, Number lineNumber, Number columnNumber) {
		return ProtocolMessage.of(cid, "Debugger.setBreakpointByUrl", "url", url, "lineNumber", lineNumber,
				"columnNumber", columnNumber);
	}
}
