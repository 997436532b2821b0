/*
 * Holds one breakpoint's location as a plain bean: a URL plus line and column numbers, filled
 * through its setters.
 */
package kd.bos.kingscript.openapi.debug;

/**
 * 断点信息，由请求体绑定
 */
public class BreakpointData {
	private String url;
	/**
	 * Being int, line and column are 0 when nothing sets them.
	 */
	private int lineNumber;
	private int columnNumber;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public void setColumnNumber(int columnNumber) {
		this.columnNumber = columnNumber;
	}
}
