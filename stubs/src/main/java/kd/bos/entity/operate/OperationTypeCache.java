/* Stand-in for the host platform's operation type cache: which operation types act on the entity's data (the rest are form-only operations). */
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OperationTypeCache {
	private static final Set<String> ENTITY_OPERATIONS = new HashSet<>(Arrays.asList(
			"save", "submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable", "donothing"));

	public static boolean isEntityOperation(String opType) {
		return ENTITY_OPERATIONS.contains(opType);
	}
}
