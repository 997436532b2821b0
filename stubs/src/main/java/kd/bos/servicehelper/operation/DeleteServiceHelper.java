/* Stand-in for the host platform's delete helper: deletes rows (and entry rows) by primary key. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.OrmStore;

public class DeleteServiceHelper {

	public static int delete(IDataEntityType type, Object[] pks) {
		OrmStore.delete((DynamicObjectType) type, pks);
		return pks.length;
	}
}
