/* Stand-in for the host platform's delete helper: deletes rows (and entry rows) by primary key. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

	public static int delete(IDataEntityType type, Object[] pks) {
		OrmStore.delete((DynamicObjectType) type, pks);
		return pks.length;
	}

	public static int delete(String entityName, QFilter[] filters) {
		DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, "id", filters);
		Object[] pks = new Object[rows.length];
		for (int i = 0; i < rows.length; i++) {
			pks[i] = rows[i].getPkValue();
		}
		return delete(EntityMetadataCache.getDataEntityType(entityName), pks);
	}
}
