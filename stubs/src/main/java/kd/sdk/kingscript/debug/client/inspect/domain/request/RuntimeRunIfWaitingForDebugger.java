/* Stand-in for the script SDK's debugger protocol builder of "Runtime.runIfWaitingForDebugger". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class RuntimeRunIfWaitingForDebugger {

	public static String createForApi(long cid) {
		return ProtocolMessage.of(cid, "Runtime.runIfWaitingForDebugger");
	}
}
