/* Stand-in for the host platform's import plugin interface (only its type is asked for). */
package kd.bos.entity.plugin;

public interface IImportDataPlugin {
}
