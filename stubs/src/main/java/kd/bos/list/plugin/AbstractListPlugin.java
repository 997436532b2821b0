/* Stand-in for the host platform's list plugin base. */
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
	/** The list page's main toolbar reaches the plugin's itemClick without the plugin registering. */
	@Override
	public void initialize() {
		addItemClickListeners("toolbarap");
	}
}
