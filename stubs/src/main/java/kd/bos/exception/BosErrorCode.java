/* Stand-in for the host platform's common error codes. */
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode operationFailed = new ErrorCode("bos.operationFailed", "Operation failed: %s");
}
