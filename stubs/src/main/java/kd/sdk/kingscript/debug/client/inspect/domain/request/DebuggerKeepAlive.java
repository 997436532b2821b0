/* Stand-in for the script SDK's debugger protocol builder of "Debugger.keepAlive" (no id). */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerKeepAlive {

	public static String create() {
		return ProtocolMessage.of(null, "Debugger.keepAlive");
	}
}
