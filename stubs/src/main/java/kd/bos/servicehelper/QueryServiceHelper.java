/* Stand-in for the host platform's query helper: plain rows (select keys, "x as y" aliases, ref values as ids) and exists. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static boolean exists(String entityName, QFilter[] filters) {
		return !OrmStore.load(BusinessDataServiceHelper.selectType(entityName, "id"), filters, null).isEmpty();
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		List<String[]> keys = new ArrayList<>();
		DynamicObjectType rowType = new DynamicObjectType(entityName);
		for (String s : selectFields.split(",")) {
			String[] parts = s.trim().split("\\s+(?i)as\\s+");
			String key = parts[0].trim();
			String alias = parts.length > 1 ? parts[1].trim() : key;
			keys.add(new String[] {key, alias});
			rowType.addProperty(new DynamicProperty(alias, "any", null, false, null));
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
		DynamicObjectType type = BusinessDataServiceHelper.selectType(entityName, selectFields.replaceAll("(?i)\\s+as\\s+\\w+", ""));
		for (DynamicObject obj : OrmStore.load(type, filters, orderBys)) {
			DynamicObject row = rows.addNew();
			for (String[] key : keys) {
				Object v = obj.get(key[0]);
				row.set(key[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
			}
		}
		return rows;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

}
