/* Stand-in for the host platform's list of dynamic objects (entry rows or query rows). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private DynamicObjectType type;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectCollection(DynamicObjectType type, Collection<DynamicObject> rows) {
		this(type);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}
}
