/* Stand-in for the script SDK's debugger protocol builder of "Debugger.setPauseOnExceptions". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerSetPauseOnExceptions {

	public static String createForApi(long cid, String state) {
		return ProtocolMessage.of(cid, "Debugger.setPauseOnExceptions", "state", state);
	}
}
