/* Stand-in for the script SDK's compile result: target code, exports and source map of one script. */
package kd.sdk.kingscript.engine.compile;

import java.util.Map;

public class CompileResult {

	private final String target;
	private final Map<String, Object> exports;
	private final String sourceMapping;

	public CompileResult(String target, Map<String, Object> exports, String sourceMapping) {
		this.target = target;
		this.exports = exports;
		this.sourceMapping = sourceMapping;
	}

	public String getTarget() {
		return target;
	}

	public Map<String, Object> getExports() {
		return exports;
	}

	public String getSourceMapping() {
		return sourceMapping;
	}
}
