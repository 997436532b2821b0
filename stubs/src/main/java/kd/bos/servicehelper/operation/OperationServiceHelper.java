/* Stand-in for the host platform's operation runner: "save" saves and "delete" deletes the objects; other keys fail. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.OrmStore;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			OperateOption option) {
		OperationResult result = new OperationResult();
		if ("save".equals(operationKey)) {
			OrmStore.save(dataEntities, false);
		} else if ("delete".equals(operationKey)) {
			Object[] pks = new Object[dataEntities.length];
			for (int i = 0; i < pks.length; i++) {
				pks[i] = dataEntities[i].getPkValue();
			}
			OrmStore.delete(EntityMetadataCache.getDataEntityType(entityNumber), pks);
		} else {
			result.setSuccess(false);
			result.setMessage("operation " + operationKey + " is not run by the stand-in host");
			return result;
		}
		for (DynamicObject o : dataEntities) {
			result.getSuccessPkIds().add(o.getPkValue());
		}
		return result;
	}
}
