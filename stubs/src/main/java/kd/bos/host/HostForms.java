/* Stand-in host: opens pages as the host does for the current session; the user actions are on FormView and the controls. */
package kd.bos.host;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

public class HostForms {
	/** Opens the form with these custom parameters (e.g. "session") for the session of the bound RequestContext. */
	public static FormView open(String formId, Map<String, Object> customParams) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		if (customParams != null) {
			customParams.forEach(p::setCustomParam);
		}
		return FormView.open(p);
	}

	public static FormView open(String formId) {
		return open(formId, null);
	}

	/** Opens a bill by primary key (afterLoadData instead of afterCreateNewData). */
	public static FormView openBill(String formId, Object pkId) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId(formId);
		p.setPkId(pkId);
		return FormView.open(p);
	}

	/** Opens the list of a bill (plugins from its metadata attribute listplugin). */
	public static FormView openList(String billFormId) {
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId(billFormId);
		return FormView.open(p);
	}
}
