/*
 * Opens the kingscript_monitor bill for one script and checks what it shows: the control that sets
 * the script's limit and the forms that use the script as a plugin, each with its form kind. The
 * module field is hidden for the global control and visible for a module control. The viewscript
 * item opens the script viewer in view mode, or gives a tip when kingscript.enable is false. Forms
 * f2 and f3 name the script in their stored designs, f1 is bound to it through a dynamic plugin,
 * and f4 names another script, giving three related rows.
 */
package kd.bos.kingscript.console.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.HostData;
import kd.bos.host.HostForms;
import kd.bos.host.HostSessions;
import kd.bos.kingscript.console.control.cache.ScriptPathSecurityCache;
import kd.bos.kingscript.console.monitor.ScriptMonitorManager;
import kd.bos.service.dynplugin.DynPlugin;
import kd.bos.service.dynplugin.DynPluginBind;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.dynplugin.DynamicPluginServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ConfigurationUtil;

/** The monitor bill shows the script's effective time limit and the forms using it, and opens the script viewer. */
class KingScriptMonitorEditTest {
	private static final String PATH = "kd/a1/s1.ts";

	@AfterEach
	void scriptRunningOn() {
		// Removes kingscript.enable from the system properties after each test, since the test
		// sets it to false.
		System.clearProperty("kingscript.enable");
	}

	@Test
	void showsControlAndLinkedFormsAndOpensTheViewer() {
		HostData.reset();
		HostSessions.signIn("1", "tester");
		ScriptPathSecurityCache.clearTimeoutControl(null);
		DynamicObject script = HostData.addScript("app1", PATH, "let a = 1;");
		// Module m1 is stored on the script so that a module control saved later matches it.
		script.set("scriptmodule", "m1");
		SaveServiceHelper.save(new DynamicObject[] {script});
		String scriptId = script.getPkValue().toString();
		// forms of the host's own apps: their kinds come from the stored designs
		HostData.addForm("f1", "gl_account", "Account", "app1", "BaseFormModel", "<form id=\"gl_account\" entity=\"base\"/>");
		HostData.addForm("f2", "gl_voucher", "Voucher", "app1", "BillFormModel",
				"<form id=\"gl_voucher\" entity=\"bill\"><plugin class=\"" + PATH + "\"/></form>");
		HostData.addForm("f3", "gl_balance", "Balance", "app1", "DynamicFormModel",
				"<form id=\"gl_balance\" entity=\"dynamic\"><plugin class=\"" + PATH + "\"/></form>");
		// f4 names kd/a1/s10.ts, which begins with this script's path, and must still be left out,
		// so the match is on the whole path.
		HostData.addForm("f4", "gl_other", "Other", "app1", "DynamicFormModel", "<form id=\"gl_other\"><plugin class=\"kd/a1/s10.ts\"/></form>");
		DynPlugin plugin = new DynPlugin();
		plugin.setClassName(PATH);
		plugin.setEventmethod("ALL");
		DynPluginBind bind = new DynPluginBind();
		// Saving the plugin returns its id, which the bind uses to attach PATH to form f1 for all
		// events.
		bind.setDynpluginId((Long) DynamicPluginServiceHelper.saveDynPlugin(plugin).getData());
		bind.setObjecttype("f1");
		DynamicPluginServiceHelper.saveDynPluginBind(bind);
		Object monitorId = ScriptMonitorManager.add(scriptId).getId();

		FormView view = HostForms.openBill("kingscript_monitor", monitorId);
		// No control is saved yet, so the global one applies.
		assertEquals("G", view.getModel().getValue("control_level", 0));
		assertFalse(view.isVisible("control_module"));
		// Three rows: f1 through the bind, f2 and f3 through their designs.
		assertEquals(3, view.getModel().getEntryRowCount("entry_relate_entity"));
		assertEquals("gl_account", view.getModel().getValue("relate_entitynumber", 0));
		// The kind text follows each form's model: BaseFormModel, DynamicFormModel and
		// BillFormModel.
		assertEquals("基础资料", view.getModel().getValue("relate_entitytype", 0));
		assertEquals("动态表单", view.getModel().getValue("relate_entitytype", 1));
		assertEquals("单据类型", view.getModel().getValue("relate_entitytype", 2));

		view.clickItem("viewscript");
		FormShowParameter viewer = view.lastChild().getFormShowParameter();
		assertEquals("ide_register_ts_plugin", viewer.getFormId());
		assertEquals(scriptId, viewer.getCustomParam("bizscriptid"));
		assertEquals(OperationStatus.VIEW, viewer.getStatus());
		ConfigurationUtil.set("kingscript.enable", "false");
		// The page count is taken before the second click, to show that the click opens nothing.
		int pages = view.getChildren().size();
		view.clickItem("viewscript");
		assertEquals("tip", view.lastNotice().kind());
		assertEquals(pages, view.getChildren().size());

		DynamicObject control = BusinessDataServiceHelper.newDynamicObject("kingscript_level_control");
		control.set("billno", "LC-1");
		control.set("control_name", "module m1");
		control.set("control_level", "M");
		control.set("module", "m1");
		control.set("limit_runtime", BigDecimal.valueOf(3));
		control.set("modifytime", new Date());
		SaveServiceHelper.save(new DynamicObject[] {control});
		// Cleared so that reopening the bill sees the new M control.
		ScriptPathSecurityCache.clearTimeoutControl(null);
		view = HostForms.openBill("kingscript_monitor", monitorId);
		assertEquals("module m1", view.getModel().getValue("control_name", 0));
		assertEquals("m1", view.getModel().getValue("control_module", 0));
		assertTrue(view.isVisible("control_module"));
	}
}
