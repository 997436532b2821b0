/* Stand-in for the host platform's business data loader: loads entity rows through the ORM stand-in (FromCache = plain load). */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	/** The entity's type holding only the selected properties ("a, b, entry.c, ref.d"). */
	public static DynamicObjectType selectType(String entityName, String selectProperties) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		return selectProperties == null ? type : type.subType(Arrays.asList(selectProperties.split(",")));
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return OrmStore.load(selectType(entityName, selectProperties), filters, orderBy).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return OrmStore.loadByPks(type, pks).toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		List<DynamicObject> found = OrmStore.loadByPks(EntityMetadataCache.getDataEntityType(entityName), new Object[] {pk});
		if (found.isEmpty()) {
			throw new IllegalStateException("no " + entityName + " with id " + pk);
		}
		return found.get(0);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] found = load(entityName, selectProperties, filters);
		return found.length == 0 ? null : found[0];
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, selectProperties, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return byPk(load(entityName, null, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return byPk(load(entityName, selectProperties, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		return byPk(load(pks, EntityMetadataCache.getDataEntityType(entityName)));
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		return byPk(load(pks, type));
	}

	static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject o : objs) {
			map.put(o.getPkValue(), o);
		}
		return map;
	}
}
