/*
 * Stand-in for the host platform's property of a dynamic entity type: one field of the metadata XML
 * (type text, long, int, boolean, date, decimal, ref or entry; "id" is the primary key).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.MetaXml;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final String type;
	private final String column;
	private final boolean stored;
	private final MetaXml.Field field;
	/** The entry rows' type of an entry property. */
	DynamicObjectType entryType;

	public DynamicProperty(String name, String type, String column, boolean stored, MetaXml.Field field) {
		this.name = name;
		this.type = type;
		this.column = column;
		this.stored = stored;
		this.field = field;
	}

	@Override
	public String getName() {
		return name;
	}

	/** text, long, int, boolean, date, decimal, ref, entry (anything else is kept as text). */
	public String getType() {
		return type;
	}

	public String getColumn() {
		return column;
	}

	public boolean isStored() {
		return stored;
	}

	/** The field of the metadata, null for the primary key, the entry sequence and entries. */
	public MetaXml.Field getField() {
		return field;
	}

	/** The referenced entity id of a ref field. */
	public String getRef() {
		return field == null ? null : field.ref;
	}

	public DynamicObjectType getEntryType() {
		return entryType;
	}
}
