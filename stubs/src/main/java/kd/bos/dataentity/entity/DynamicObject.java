/*
 * Stand-in for the host platform's dynamic data entity: property values by key of its DynamicObjectType,
 * converted to the field's type when set; "a.b" reads through a ref, "x_id" reads the id of ref x.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.OrmStore;

public class DynamicObject extends DataEntityBase {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (DynamicProperty p : type.getProperties()) {
			if ("entry".equals(p.getType())) {
				values.put(p.getName(), new DynamicObjectCollection(p.getEntryType()));
			} else {
				values.put(p.getName(), OrmStore.defaultValue(p));
			}
		}
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	@Override
	public Object getPkValue() {
		return type.getPrimaryKey() == null ? null : values.get(type.getPrimaryKey().getName());
	}

	public boolean containsProperty(String key) {
		return type.getProperty(key) != null;
	}

	public Object get(String key) {
		DynamicProperty p = type.getProperty(key);
		if (p != null) {
			return values.get(key);
		}
		int dot = key.indexOf('.');
		if (dot > 0) {
			Object head = get(key.substring(0, dot));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
		}
		if (key.endsWith("_id")) {
			DynamicProperty ref = type.getProperty(key.substring(0, key.length() - 3));
			if (ref != null && "ref".equals(ref.getType())) {
				DynamicObject target = (DynamicObject) values.get(ref.getName());
				return target != null ? target.getPkValue() : OrmStore.emptyRefId(ref);
			}
		}
		throw new IllegalArgumentException("property " + key + " not in " + type.getName());
	}

	public void set(String key, Object value) {
		DynamicProperty p = type.getProperty(key);
		if (p == null && key.endsWith("_id")) {
			p = type.getProperty(key.substring(0, key.length() - 3));
		}
		if (p == null) {
			throw new IllegalArgumentException("property " + key + " not in " + type.getName());
		}
		values.put(p.getName(), OrmStore.convert(p, value));
	}

	public String getString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	public long getLong(String key) {
		Object v = get(key);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v == null || "".equals(v)) {
			return 0L;
		}
		return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	public boolean getBoolean(String key) {
		Object v = get(key);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public Date getDate(String key) {
		return (Date) get(key);
	}

	public BigDecimal getBigDecimal(String key) {
		Object v = get(key);
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		return new BigDecimal(v.toString());
	}

	public DynamicObject getDynamicObject(String key) {
		return (DynamicObject) get(key);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		return (DynamicObjectCollection) get(key);
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
