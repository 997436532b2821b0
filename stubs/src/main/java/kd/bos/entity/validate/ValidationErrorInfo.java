/* Stand-in for the host platform's validation error of one data row of an operation. */
package kd.bos.entity.validate;

public class ValidationErrorInfo {
	private final String ruleId;
	private final Object pkValue;
	private final int dataEntityIndex;
	private final int rowDataEntityIndex;
	private final String errorCode;
	private final String title;
	private final String message;
	private final ErrorLevel level;

	public ValidationErrorInfo(String ruleId, Object pkValue, int dataEntityIndex, int rowDataEntityIndex, String errorCode,
			String title, String message, ErrorLevel level) {
		this.ruleId = ruleId;
		this.pkValue = pkValue;
		this.dataEntityIndex = dataEntityIndex;
		this.rowDataEntityIndex = rowDataEntityIndex;
		this.errorCode = errorCode;
		this.title = title;
		this.message = message;
		this.level = level;
	}

	public String getRuleId() {
		return ruleId;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public int getRowDataEntityIndex() {
		return rowDataEntityIndex;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public ErrorLevel getLevel() {
		return level;
	}
}
