/* Stand-in for the script SDK's debugger protocol builder of "Runtime.enable". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class RuntimeEnable {

	public static String createForApi(long cid) {
		return ProtocolMessage.of(cid, "Runtime.enable");
	}
}
