/* Stand-in for the host platform's operation runner: "save" saves the objects; other keys fail. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.OrmStore;

public class OperationServiceHelper {

	/**
	 * Ignores entityNumber and option; the platform uses both for the operation.
	 */
	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			OperateOption option) {
		OperationResult result = new OperationResult();
		if (!"save".equals(operationKey)) {
			result.setSuccess(false);
			return result;
		}
		OrmStore.save(dataEntities, false);
		for (DynamicObject o : dataEntities) {
			result.getSuccessPkIds().add(o.getPkValue());
		}
		return result;
	}
}
