/* Stand-in for the script SDK's debugger protocol builder of "Debugger.setVariableValue". */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import kd.sdk.kingscript.debug.client.inspect.domain.type.RuntimeCallFrame;

public class DebuggerSetVariableValue {

	public static String createForApi(long cid, int scopeNumber, String variableName, RuntimeCallFrame newValue,
			String callFrameId) {
		return ProtocolMessage.of(cid, "Debugger.setVariableValue", "scopeNumber", scopeNumber,
				"variableName", variableName, "newValue", newValue, "callFrameId", callFrameId);
	}
}
