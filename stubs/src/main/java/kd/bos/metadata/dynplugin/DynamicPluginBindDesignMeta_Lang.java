/* Stand-in for the host platform's the language rows of DynamicPluginBindDesignMeta (names live in the main rows here); a type marker for kd.bos.dataentity.utils.OrmUtils. */
package kd.bos.metadata.dynplugin;

public class DynamicPluginBindDesignMeta_Lang {
}
