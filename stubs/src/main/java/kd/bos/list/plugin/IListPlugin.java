/* Stand-in for the host platform's list plugin interface. */
package kd.bos.list.plugin;

import kd.bos.form.plugin.IFormPlugin;

public interface IListPlugin extends IFormPlugin {
}
