/* Stand-in for the host platform's plugin proxy of a view: the plugins of the page, in load order. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
	private final List<IFormPlugin> plugIns = new ArrayList<>();

	public List<IFormPlugin> getPlugIns() {
		return plugIns;
	}
}
