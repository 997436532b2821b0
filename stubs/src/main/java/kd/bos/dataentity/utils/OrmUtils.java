/* Stand-in for the host platform's ORM utilities: the entity type of a design metadata class (dynamic plugins and their bindings). */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta_Lang;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta_Lang;

public class OrmUtils {

	/**
	 * bos_dynplugin / bos_dynpluginbind for the design metadata classes; null for their language classes, as
	 * the host keeps those rows' texts in the main rows.
	 */
	public static IDataEntityType getDataEntityType(Class<?> cls) {
		if (cls == DynamicPluginDesignMeta.class) {
			return EntityMetadataCache.getDataEntityType("bos_dynplugin");
		}
		if (cls == DynamicPluginBindDesignMeta.class) {
			return EntityMetadataCache.getDataEntityType("bos_dynpluginbind");
		}
		if (cls == DynamicPluginDesignMeta_Lang.class || cls == DynamicPluginBindDesignMeta_Lang.class) {
			return null;
		}
		throw new IllegalArgumentException("no entity type for " + cls.getName());
	}
}
