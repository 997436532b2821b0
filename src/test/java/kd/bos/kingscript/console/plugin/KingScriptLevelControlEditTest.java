/*
 * Checks the kingscript_level_control bill and its list. On a new bill, script_select opens a
 * multi-select bos_listf7 lookup of ide_pluginscript filtered on enginetype "1". Picked scripts
 * are appended to entry_script unless already there. The timeout cache keeps a script's old limit
 * after its control is saved again, and the list's sync item loads the new one.
 */
package kd.bos.kingscript.console.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.HostData;
import kd.bos.host.HostForms;
import kd.bos.host.HostSessions;
import kd.bos.kingscript.console.control.cache.ScriptPathSecurityCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The level-control bill picks scripts; its list's sync makes a changed control take effect. */
class KingScriptLevelControlEditTest {

	@BeforeEach
	void signIn() {
		HostData.reset();
		HostSessions.signIn("1", "tester");
		// Cleared so the first lookup in a test reads the controls saved in that test.
		ScriptPathSecurityCache.clearTimeoutControl(null);
	}

	private static List<String> scripts(FormView view) {
		List<String> ids = new ArrayList<>();
		for (DynamicObject row : view.getModel().getEntryEntity("entry_script")) {
			// script_basedata.id is null on a row with no script picked.
			ids.add(row.getString("script_basedata.id"));
		}
		return ids;
	}

	@Test
	void newBillGetsANumberAndAppendsPickedScriptsOnce() {
		String s1 = HostData.addScript("app1", "kd/a1/s1.ts", "let a = 1;").getPkValue().toString();
		String s2 = HostData.addScript("app1", "kd/a1/s2.ts", "let a = 2;").getPkValue().toString();
		String s3 = HostData.addScript("app1", "kd/a1/s3.ts", "let a = 3;").getPkValue().toString();
		FormView view = HostForms.open("kingscript_level_control");
		// A new bill is given a 20-character billno.
		assertEquals(20, view.getModel().getValue("billno").toString().length());

		view.clickItem("script_select");
		ListShowParameter picker = (ListShowParameter) view.lastChild().getFormShowParameter();
		assertEquals("bos_listf7", picker.getFormId());
		assertEquals("ide_pluginscript", picker.getBillFormId());
		assertTrue(picker.isLookUp() && picker.isMultiSelect());
		QFilter filter = picker.getListFilterParameter().getFilter();
		assertEquals("enginetype", filter.getProperty());
		assertEquals("1", String.valueOf(filter.getValue()));
		view.lastChild().pickRows(s1, s2);
		assertEquals(List.of(s1, s2), scripts(view));

		view.clickItem("script_select");
		view.lastChild().pickRows(s2, s3);
		// Picking s2 again along with s3 appends only s3, keeping the order s1, s2, s3.
		assertEquals(List.of(s1, s2, s3), scripts(view));
		view.clickItem("script_select");
		view.lastChild().pickRows(s1);
		// Picking s1 alone, already present, adds nothing.
		assertEquals(3, scripts(view).size());

		// a row added from the entry's toolbar, still without a script, is passed over
		String s4 = HostData.addScript("app1", "kd/a1/s4.ts", "let a = 4;").getPkValue().toString();
		view.getModel().createNewEntryRow("entry_script");
		view.clickItem("script_select");
		view.lastChild().pickRows(s4);
		// The empty row stays in place as null, and s4 is appended after it instead of filling it.
		assertEquals(Arrays.asList(s1, s2, s3, null, s4), scripts(view));
	}

	@Test
	void listSyncMakesAChangedControlTakeEffect() {
		DynamicObject script = HostData.addScript("app1", "kd/a1/s1.ts", "let a = 1;");
		DynamicObject control = BusinessDataServiceHelper.newDynamicObject("kingscript_level_control");
		control.set("billno", "LC-1");
		control.set("control_level", "S");
		control.set("limit_runtime", BigDecimal.valueOf(5));
		control.set("modifytime", new Date());
		control.getDynamicObjectCollection("entry_script").addNew().set("script_basedata", script.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] {control});
		// This first lookup caches the limit of 5.
		assertEquals(0, BigDecimal.valueOf(5).compareTo(ScriptPathSecurityCache.getTimeoutControl("kd/a1/s1.ts").getLimitRuntime()));
		control.set("limit_runtime", BigDecimal.valueOf(7));
		SaveServiceHelper.save(new DynamicObject[] {control});
		// Saving the control with 7 still returns the cached 5.
		assertEquals(0, BigDecimal.valueOf(5).compareTo(ScriptPathSecurityCache.getTimeoutControl("kd/a1/s1.ts").getLimitRuntime()));

		FormView list = HostForms.openList("kingscript_level_control");
		list.clickItem("sync");
		// Sync reports success, and the next lookup returns 7.
		assertEquals("success", list.lastNotice().kind());
		assertEquals(0, BigDecimal.valueOf(7).compareTo(ScriptPathSecurityCache.getTimeoutControl("kd/a1/s1.ts").getLimitRuntime()));
	}
}
