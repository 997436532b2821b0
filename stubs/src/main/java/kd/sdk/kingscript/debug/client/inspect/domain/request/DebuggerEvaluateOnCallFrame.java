/* Stand-in for the script SDK's debugger protocol builder of "Debugger.evaluateOnCallFrame". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

public class DebuggerEvaluateOnCallFrame {

	public static String createForApi(long cid, String expression, String callFrameId, boolean silent,
			boolean returnByValue, boolean generatePreview, boolean includeCommandLineAPI, String objectGroup) {
		return ProtocolMessage.of(cid, "Debugger.evaluateOnCallFrame", "expression", expression,
				"callFrameId", callFrameId, "silent", silent, "returnByValue", returnByValue,
				"generatePreview", generatePreview, "includeCommandLineAPI", includeCommandLineAPI,
				"objectGroup", objectGroup);
	}
}
