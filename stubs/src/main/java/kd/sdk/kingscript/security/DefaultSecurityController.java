/* Stand-in for the script SDK's DefaultSecurityController: time limits read from the settings
 * kingscript.eval.timeout (default 60000 ms) and kingscript.eval.debug.timeout (default 1800000 ms). */
package kd.sdk.kingscript.security;

public class DefaultSecurityController implements SecurityController {

	public static final DefaultSecurityController INSTANCE = new DefaultSecurityController();

	public static final String EVAL_TIMEOUT = "kingscript.eval.timeout";
	public static final String EVAL_DEBUG_TIMEOUT = "kingscript.eval.debug.timeout";

	@Override
	public long getScriptEvalTimeout() {
		return Long.parseLong(System.getProperty(EVAL_TIMEOUT, "60000"));
	}

	@Override
	public long getScriptEvalDebugTimeout() {
		return Long.parseLong(System.getProperty(EVAL_DEBUG_TIMEOUT, "1800000"));
	}
}
