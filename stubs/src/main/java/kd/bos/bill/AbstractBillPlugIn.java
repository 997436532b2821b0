/* Stand-in for the host platform's bill plugin base. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin implements IBillPlugin {
	/** The bill page's main toolbar reaches the plugin's itemClick without the plugin registering. */
	@Override
	public void initialize() {
		addItemClickListeners("tbar_main");
	}
}
