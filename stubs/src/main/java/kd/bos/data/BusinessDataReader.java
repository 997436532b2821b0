/* Stand-in for the host platform's business data reader: same loads as BusinessDataServiceHelper (FromCache = plain load). */
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
		return BusinessDataServiceHelper.load(pks, type);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return BusinessDataServiceHelper.loadFromCache(entityName, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		OrmStore.load(type, filters, null).forEach(o -> map.put(o.getPkValue(), o));
		return map;
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		return BusinessDataServiceHelper.loadFromCache(pks, type);
	}

}
