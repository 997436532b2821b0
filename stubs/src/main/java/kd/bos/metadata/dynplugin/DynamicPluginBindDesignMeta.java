/* Stand-in for the host platform's the design metadata of a dynamic plugin binding (rows of bos_dynpluginbind); a type marker for kd.bos.dataentity.utils.OrmUtils. */
package kd.bos.metadata.dynplugin;

public class DynamicPluginBindDesignMeta {
}
