/*
 * Drives the bos_vsviewplugin binding form. VS Code's get_applist reply fills its app tree, the
 * bos_vsbindplugin picker adds script rows, the bos_vsselectop picker sets a row's operation, and
 * the dynamicbind and unbind items write and remove bos_dynplugin and bos_dynpluginbind records.
 * Both tests depend on the setup in openWithAppTree, and pickScript works only after it because it
 * clicks the nodes that setup builds. The second test checks the notices for a deleted form, an
 * unbound row, no selection, no picked form and lost permission.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.bos.host.HostData;
import kd.bos.host.HostServices;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ConfigurationUtil;

/** The binding form with its script picker, operation picker and the dynamicbind / unbind operations. */
class BindTsPluginTest {
	/**
	 * Of the two scripts added to app1 only this one ends in .ts, and the picker offers exactly
	 * one row.
	 */
	private static final String SCRIPT = "main/c1/a1/bind.ts";
	private FormView view;
	private TreeView tree;
	private EntryGrid grid;

	@BeforeEach
	void openWithAppTree() {
		VsCodeForms.signIn(true);
		// App2 sits in cloud1 too, but the get_applist reply names only a1, so the tree shows just
		// App1 under cloud1.
		HostData.addApp("app2", "a2", "App2", "cloud1");
		// a form of the host's own app: the operations of its stored design are what bos_vsselectop lists
		HostData.addForm("f1", "gl_voucher", "Voucher", "app1", "BillFormModel",
				"<form id=\"gl_voucher\" entity=\"bill\"><operation key=\"save\" type=\"save\"/><operation key=\"refresh\"/></form>");
		HostData.addForm("f2", "gl_account", "Account", "app1", "BaseFormModel", null);
		HostData.addForm("f3", "rpt", "Report", "app1", "ReportFormModel", null);
		// With f2 on the blacklist and report f3 also left out, app1 lists only Voucher in the
		// first test.
		ConfigurationUtil.set("runmode.entity.blacklist", "'f2'");
		HostData.addScript("app1", SCRIPT, "let a = 1;");
		HostData.addScript("app1", "main/c1/a1/other.js", "let b = 1;");
		view = VsCodeForms.open("bos_vsviewplugin");
		assertEquals("get_applist", VsCodeForms.lastPushed().getAction());
		VsCodeForms.reply(view, "get_applist", Map.of("appinfo", List.of(Map.of("number", "a1"))));
		tree = view.getControl("treeviewap");
		grid = view.getControl("entryentity");
	}

	@AfterEach
	void noBlacklist() {
		// Removes the blacklist property so the f2 entry set in setup does not reach later tests.
		System.clearProperty("runmode.entity.blacklist");
	}

	private List<DynamicObject> bindings() {
		// Loads every binding with no filter. Each test starts with none, so size checks count
		// only what the test created.
		return List.of(BusinessDataServiceHelper.load("bos_dynpluginbind", "id,dynplugin,objecttype,operationkey,enable", new QFilter[0]));
	}

	private int plugins() {
		return BusinessDataServiceHelper.load("bos_dynplugin", "id", new QFilter[0]).length;
	}

	/** Clicks form f1 and picks the .ts script in bos_vsbindplugin: one unbound row in the table. */
	private void pickScript() {
		tree.clickNode("app1");
		tree.clickNode("f1");
		view.clickItem("bind");
		FormView picker = view.lastChild();
		assertEquals("bos_vsbindplugin", picker.getFormShowParameter().getFormId());
		assertEquals(1, picker.getModel().getEntryRowCount("entryentity"));
		((EntryGrid) picker.getControl("entryentity")).selectRows(0);
		((Button) picker.getControl("btnok")).click();
		assertTrue(picker.isClosed());
	}

	@Test
	void bindsAPickedScriptWithAnOperationAndUnbindsIt() {
		TreeNode cloud = tree.getNode("cloud1");
		assertEquals(1, cloud.getChildren().size());
		tree.expandNode("app1");
		assertTrue(tree.isExpanded("app1"));
		List<TreeNode> forms = tree.getNode("app1").getChildren();
		assertEquals(1, forms.size());
		assertEquals("Voucher(gl_voucher)", forms.get(0).getText());

		pickScript();
		assertEquals(SCRIPT, view.getModel().getValue("plugin", 0));
		// A .ts script gets plugintype "1", and a new row starts enabled.
		assertEquals("1", view.getModel().getValue("plugintype", 0));
		assertEquals(true, view.getModel().getValue("enable", 0));

		grid.focusRow(0);
		view.getControl("opcode").click();
		FormView opPicker = view.lastChild();
		assertEquals("gl_voucher", opPicker.getFormShowParameter().getCustomParam("entityId"));
		// f1's stored design has two operations, save and refresh, but only save, the one with a
		// type, is listed.
		assertEquals(1, opPicker.getModel().getEntryRowCount("operation_list"));
		assertEquals("save", opPicker.getModel().getValue("operation_code", 0));
		((EntryGrid) opPicker.getControl("operation_list")).doubleClick(0);
		assertEquals("save", view.getModel().getValue("opcode", 0));

		grid.selectRows(0);
		view.clickItem("dynamicbind");
		assertEquals("success", view.lastNotice().kind());
		assertEquals(1, plugins());
		DynamicObject bind = bindings().get(0);
		assertEquals("f1", bind.getString("objecttype"));
		assertEquals("save", bind.getString("operationkey"));
		assertEquals(SCRIPT, bind.getDynamicObject("dynplugin").getString("number"));
		// The row keeps the new binding's id in dybindid, which the rebind below reuses.
		assertEquals(bind.getLong("id"), view.getModel().getValue("dybindid", 0));
		// the refilled row binds again: the binding and the app's plugin of that class are reused
		grid.selectRows(0);
		view.clickItem("dynamicbind");
		assertEquals(1, plugins());
		assertEquals(1, bindings().size());
		// another binding form lists the form's bound plugin on a click
		FormView other = VsCodeForms.open("bos_vsviewplugin");
		VsCodeForms.reply(other, "get_applist", Map.of("appinfo", List.of(Map.of("number", "a1"))));
		((TreeView) other.getControl("treeviewap")).clickNode("app1");
		((TreeView) other.getControl("treeviewap")).clickNode("f1");
		assertEquals(SCRIPT, other.getModel().getValue("plugin", 0));
		assertEquals("save", other.getModel().getValue("opcode", 0));
		// a disabled binding shows unticked and stays disabled when bound again
		bind.set("enable", "0");
		SaveServiceHelper.save(new DynamicObject[] {bind});
		((TreeView) other.getControl("treeviewap")).clickNode("f1");
		assertEquals(false, other.getModel().getValue("enable", 0));
		((EntryGrid) other.getControl("entryentity")).selectRows(0);
		other.clickItem("dynamicbind");
		// The enable value is carried over from the row, so the binding stays "0" after it is
		// bound again.
		assertEquals("0", bindings().get(0).getString("enable"));

		grid.selectRows(0);
		view.clickItem("unbind");
		assertEquals(0, bindings().size());
		// Unbinding removes the binding, the plugin it used and the table row, so all three counts
		// drop to zero.
		assertEquals(0, plugins());
		assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
	}

	@Test
	void warnsAndRefusesWithoutFormRowOrPermission() {
		pickScript();
		// the form is gone: its binding fails with the service's message
		DB.execute("DELETE FROM T_META_FORMDESIGN WHERE FID = 'f1'");
		grid.selectRows(0);
		view.clickItem("dynamicbind");
		assertEquals("tip", view.lastNotice().kind());
		assertTrue(view.lastNotice().text().contains("form f1 does not exist"), view.lastNotice().text());

		// The row was never bound, so unbind reports an error instead of deleting anything.
		view.clickItem("unbind");
		assertEquals("error", view.lastNotice().kind());
		assertEquals("插件还未绑定", view.lastNotice().text());

		// selectRows with no arguments clears the selection.
		grid.selectRows();
		view.clickItem("dynamicbind");
		assertEquals("没有选中数据，请选择数据。", view.lastNotice().text());

		// Only the app node is clicked, so bind has no form, shows a tip and opens no picker page.
		tree.clickNode("app1");
		int pages = view.getChildren().size();
		view.clickItem("bind");
		assertEquals("请选择要绑定的表单", view.lastNotice().text());
		assertEquals(pages, view.getChildren().size());

		// After the service reset the user has no development platform permission: binding is
		// refused, and opening a new binding form is cancelled.
		HostServices.reset();
		pickScript();
		grid.selectRows(0);
		view.clickItem("dynamicbind");
		assertEquals("当前用户没有开发平台权限，请联系管理员。", view.lastNotice().text());
		assertNotNull(VsCodeForms.open("bos_vsviewplugin").getCancelMessage());
	}
}
