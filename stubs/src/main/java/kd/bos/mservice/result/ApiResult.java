/* Stand-in for the host platform's service result: status, message and data. */
package kd.bos.mservice.result;

public class ApiResult {
	private boolean status;
	private String message;
	private Object data;

	public static ApiResult success(Object data) {
		ApiResult result = new ApiResult();
		result.status = true;
		result.data = data;
		return result;
	}

	public static ApiResult fail(String message) {
		ApiResult result = new ApiResult();
		result.message = message;
		return result;
	}

	public boolean isStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}
}
