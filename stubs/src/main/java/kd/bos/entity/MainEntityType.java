/* Stand-in for the host platform's main entity type: its entries by key and sub types with selected properties. */
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
	/** The main entity (by its name) and its entries (by entry key). */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		all.put(getName(), this);
		for (DynamicProperty p : getProperties()) {
			if ("entry".equals(p.getType())) {
				all.put(p.getName(), (EntityType) p.getEntryType());
			}
		}
		return all;
	}

	public EntityType getSubEntityType(Collection<String> properties) {
		return (EntityType) subType(properties);
	}
}
