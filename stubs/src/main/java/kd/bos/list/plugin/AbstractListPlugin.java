/* Stand-in for the host platform's list plugin base. */
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
}
