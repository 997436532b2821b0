/* Stand-in for the host platform's validation error of one data row of an operation (its message is kept). */
package kd.bos.entity.validate;

public class ValidationErrorInfo {
	private final String message;

	public ValidationErrorInfo(String ruleId, Object pkValue, int dataEntityIndex, int rowDataEntityIndex, String errorCode,
			String title, String message, ErrorLevel level) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
