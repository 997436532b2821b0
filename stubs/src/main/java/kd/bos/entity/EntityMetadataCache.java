/*
 * Stand-in for the host platform's entity metadata cache: builds the entity types from the metadata XML
 * (kd.bos.host.MetaXml): "id" primary key (long or string), the fields, entries with "id" and "seq".
 */
package kd.bos.entity;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.MetaXml;
import kd.bos.lang.Lang;

public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	public static MainEntityType getDataEntityType(String entityId) {
		MetaXml meta = MetaXml.get(entityId);
		if (meta == null) {
			throw new IllegalArgumentException("no metadata for entity " + entityId);
		}
		MainEntityType type = TYPES.get(entityId);
		// a stored form design may have changed since the type was built
		if (type == null || type.getMeta() != meta) {
			type = build(entityId, meta);
			TYPES.put(entityId, type);
		}
		return type;
	}

	/** The type of a metadata file given by its URL on the classpath (e.g. /SystemEntity/ScriptEntity.xml). */
	public static MainEntityType getDataEntityType(URL url) {
		String path = url.getPath();
		for (int i = path.indexOf('/'); i >= 0; i = path.indexOf('/', i + 1)) {
			URL found = EntityMetadataCache.class.getResource(path.substring(i));
			if (found != null && found.toString().equals(url.toString())) {
				return getDataEntityType(path.substring(i));
			}
		}
		throw new IllegalArgumentException("no metadata at " + url);
	}

	/** The operations of the entity: maps with key, type and name (a locale -> text map). */
	public static List<Map<String, Object>> getDataEntityOperate(String entityId) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (MetaXml.Operation op : getDataEntityType(entityId).getMeta().operations.values()) {
			Map<String, Object> map = new HashMap<>();
			map.put("key", op.key);
			map.put("type", op.type);
			Map<String, String> name = new HashMap<>();
			name.put(String.valueOf(Lang.get()), op.name == null ? op.key : op.name);
			map.put("name", name);
			result.add(map);
		}
		return result;
	}

	private static MainEntityType build(String entityId, MetaXml meta) {
		MainEntityType type;
		if ("bill".equals(meta.entity)) {
			type = new BillEntityType();
		} else if ("base".equals(meta.entity)) {
			type = new BasedataEntityType();
		} else {
			type = new MainEntityType();
		}
		String name = meta.id != null ? meta.id : entityId;
		type.init(name, meta.table, meta.pk, meta, null);
		boolean stored = meta.table != null;
		type.addProperty(new DynamicProperty("id", "string".equals(meta.pk) ? "text" : "long", "FID", stored, null));
		for (MetaXml.Field f : meta.fields.values()) {
			type.addProperty(new DynamicProperty(f.key, f.type, MetaXml.column(f), f.stored, f));
		}
		for (MetaXml.Entry e : meta.entries.values()) {
			EntryType entryType = new EntryType();
			entryType.init(e.key, e.table, "long", meta, type);
			boolean entryStored = e.table != null;
			entryType.addProperty(new DynamicProperty("id", "long", "FENTRYID", entryStored, null));
			entryType.addProperty(new DynamicProperty("seq", "int", "FSEQ", entryStored, null));
			for (MetaXml.Field f : e.fields.values()) {
				entryType.addProperty(new DynamicProperty(f.key, f.type, MetaXml.column(f), f.stored, f));
			}
			type.addEntry(new DynamicProperty(e.key, "entry", null, entryStored, null), entryType);
		}
		return type;
	}

}
