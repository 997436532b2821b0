/* Stand-in for the script SDK's ScriptException: the unchecked failure of a script compile or run. */
package kd.sdk.kingscript.exception;

public class ScriptException extends RuntimeException {

	public ScriptException(String message) {
		super(message);
	}

	public ScriptException(String message, Throwable cause) {
		super(message, cause);
	}

	public static ScriptException wrap(Throwable t) {
		if (t instanceof ScriptException) {
			return (ScriptException) t;
		}
		return new ScriptException(String.valueOf(t.getMessage()), t);
	}
}
