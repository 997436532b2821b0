/*
 * Stand-in for the host platform's dynamic entity type: named properties read from the metadata XML
 * (kd.bos.host.MetaXml), the table they are stored in and the primary key type (long or string).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.MetaXml;

public class DynamicObjectType implements IDataEntityType, Cloneable {
	private String name;
	private String table;
	private String pkType = "long";
	private MetaXml meta;
	private DynamicObjectType parent;
	private Map<String, DynamicProperty> properties = new LinkedHashMap<>();

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	/** Host side: sets the storage of the type (table, primary key type long/string, metadata). */
	public void init(String name, String table, String pkType, MetaXml meta, DynamicObjectType parent) {
		this.name = name;
		this.table = table;
		this.pkType = pkType;
		this.meta = meta;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getAlias() {
		return table;
	}

	/** long or string. */
	public String getPkType() {
		return pkType;
	}

	public MetaXml getMeta() {
		return meta;
	}

	/** The main type of an entry type, else null. */
	public DynamicObjectType getParent() {
		return parent;
	}

	public void addProperty(DynamicProperty property) {
		properties.put(property.getName(), property);
	}

	public void addEntry(DynamicProperty property, DynamicObjectType entryType) {
		property.entryType = entryType;
		properties.put(property.getName(), property);
	}

	public List<DynamicProperty> getProperties() {
		return new ArrayList<>(properties.values());
	}

	public DynamicProperty getProperty(String name) {
		return properties.get(name);
	}

	/** The property of that name, or null. */
	public DynamicProperty findProperty(String name) {
		return properties.get(name);
	}

	public DynamicProperty getPrimaryKey() {
		return properties.get("id");
	}

	@Override
	public Object createInstance() {
		return new DynamicObject(this);
	}

	/**
	 * A copy holding only the given properties (plus the primary key); "entry.field" keeps that field of the
	 * entry, "ref.field" keeps the ref. Blank or "*" keeps all.
	 */
	public DynamicObjectType subType(Collection<String> names) {
		if (names == null || names.isEmpty() || names.contains("*")) {
			return this;
		}
		Map<String, List<String>> entrySelects = new LinkedHashMap<>();
		DynamicObjectType sub = copy();
		sub.properties = new LinkedHashMap<>();
		if (getPrimaryKey() != null) {
			sub.addProperty(getPrimaryKey());
		}
		for (String n : names) {
			String key = n.trim();
			int dot = key.indexOf('.');
			String head = dot < 0 ? key : key.substring(0, dot);
			if (head.endsWith("_id") && !properties.containsKey(head)) {
				head = head.substring(0, head.length() - 3);
			}
			DynamicProperty p = properties.get(head);
			if (p == null) {
				continue;
			}
			if ("entry".equals(p.getType())) {
				List<String> fields = entrySelects.computeIfAbsent(head, k -> new ArrayList<>());
				if (dot > 0) {
					fields.add(key.substring(dot + 1));
				} else {
					fields.add("*");
				}
			} else {
				sub.addProperty(p);
			}
		}
		for (Map.Entry<String, List<String>> e : entrySelects.entrySet()) {
			DynamicProperty p = properties.get(e.getKey());
			DynamicObjectType entrySub = p.getEntryType().subType(e.getValue());
			if (entrySub.getProperty("seq") == null && p.getEntryType().getProperty("seq") != null) {
				entrySub = entrySub == p.getEntryType() ? entrySub : entrySub.with(p.getEntryType().getProperty("seq"));
			}
			DynamicProperty entry = new DynamicProperty(p.getName(), "entry", null, p.isStored(), null);
			sub.addEntry(entry, entrySub);
		}
		return sub;
	}

	private DynamicObjectType with(DynamicProperty p) {
		addProperty(p);
		return this;
	}

	protected DynamicObjectType copy() {
		try {
			DynamicObjectType copy = (DynamicObjectType) super.clone();
			copy.properties = new LinkedHashMap<>(properties);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
