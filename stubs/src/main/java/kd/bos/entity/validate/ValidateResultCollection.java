/* Stand-in for the host platform's validation results of an operation. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
	private final List<ValidateResult> errors = new ArrayList<>();

	public List<ValidateResult> getValidateErrors() {
		return errors;
	}

	public List<ValidationErrorInfo> getAllErrorInfo() {
		List<ValidationErrorInfo> all = new ArrayList<>();
		errors.forEach(r -> all.addAll(r.getAllErrorInfo()));
		return all;
	}

	public boolean isSuccess() {
		return getAllErrorInfo().isEmpty();
	}
}
