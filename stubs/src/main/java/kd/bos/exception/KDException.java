/* Stand-in for the host platform's base runtime exception: an error code with its message formatted by the arguments. */
package kd.bos.exception;

public class KDException extends RuntimeException {
	private final ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		super(format(errorCode, args));
		this.errorCode = errorCode;
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	private static String format(ErrorCode errorCode, Object... args) {
		String message = errorCode.getMessage();
		return args == null || args.length == 0 || message == null ? message : String.format(message, args);
	}
}
