/* Stand-in for the host platform's base runtime exception: the error code's message formatted by the arguments. */
package kd.bos.exception;

public class KDException extends RuntimeException {
	public KDException(ErrorCode errorCode, Object... args) {
		super(format(errorCode, args));
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause);
	}

	private static String format(ErrorCode errorCode, Object... args) {
		String message = errorCode.getMessage();
		return args == null || args.length == 0 || message == null ? message : String.format(message, args);
	}
}
