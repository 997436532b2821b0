/*
 * Lists the debug protocol's error codes, each pairing a string code with an English message.
 */
package kd.bos.kingscript.openapi.debug;

/**
 * 调试协议接口的错误码
 */
public enum DebuggerProtocolError {
	/**
	 * The code "-2" is a string, so callers compare it as text.
	 */
	REQUESTCONTEXT_CHANGE_ERROR("-2", "No PC session is linked to this VSCode session, or it could not be switched to.");

	private final String errCode;
	private final String errMessage;

	DebuggerProtocolError(String errCode, String errMessage) {
		this.errCode = errCode;
		this.errMessage = errMessage;
	}

	public String getErrCode() {
		return errCode;
	}

	public String getErrMessage() {
		return errMessage;
	}
}
