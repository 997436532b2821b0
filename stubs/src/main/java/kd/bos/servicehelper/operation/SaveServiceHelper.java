/* Stand-in for the host platform's save helper: writes the objects' rows (and entry rows) through the ORM stand-in. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmStore;

public class SaveServiceHelper {

	/** Inserts or updates each object (ids generated when empty); returns the saved objects. */
	public static Object[] save(DynamicObject[] dataEntities) {
		return OrmStore.save(dataEntities, false);
	}

	/** Updates the rows of objects that exist. */
	public static void update(DynamicObject[] dataEntities) {
		OrmStore.save(dataEntities, true);
	}
}
