/* Stand-in for the host platform's the design metadata of a dynamic plugin (rows of bos_dynplugin); a type marker for kd.bos.dataentity.utils.OrmUtils. */
package kd.bos.metadata.dynplugin;

public class DynamicPluginDesignMeta {
}
