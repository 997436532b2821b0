/* Stand-in for the script SDK's ScriptTimeoutException: a script run stopped for passing its time limit. */
package kd.sdk.kingscript.exception;

public class ScriptTimeoutException extends ScriptException {

	public ScriptTimeoutException(String message) {
		super(message);
	}
}
