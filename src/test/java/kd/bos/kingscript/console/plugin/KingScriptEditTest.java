/*
 * Drives the kingscript_console form: its cloud and app tree, the script grid it fills, its search
 * box, the grid hyperlink and the level_control item. Clicking a cloud, an app or the root node
 * "0" refilters the grid. Clicking app1 also lists scripts of its extension app app1x. Clicking a
 * script number opens its kingscript_monitor bill, creating it on the first click and reusing it
 * on the next.
 */
package kd.bos.kingscript.console.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormView;
import kd.bos.host.HostData;
import kd.bos.host.HostForms;
import kd.bos.host.HostSessions;
import kd.bos.isv.ISVService;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The script console lists scripts by cloud, app (with its extension apps) or search, and opens their monitor bills. */
class KingScriptEditTest {

	/**
	 * Collects scriptnumber from every entryentity row and sorts them, so the comparisons do not
	 * depend on row order.
	 */
	private static List<Object> numbers(FormView view) {
		List<Object> numbers = new ArrayList<>();
		for (int row = 0; row < view.getModel().getEntryRowCount("entryentity"); row++) {
			numbers.add(view.getModel().getValue("scriptnumber", row));
		}
		numbers.sort(null);
		return numbers;
	}

	@Test
	void listsFiltersSearchesAndOpensMonitors() {
		HostData.reset();
		HostSessions.signIn("1", "tester");
		HostData.addCloud("cloud1", "c1", "Cloud1");
		HostData.addCloud("cloud2", "c2", "Cloud2");
		HostData.addApp("app1", "a1", "App1", "cloud1");
		// app1x is registered as an extension of app1 under the current ISV; its script s2 is
		// expected wherever app1's scripts are.
		HostData.addApp("app1x", "a1x", "App1 ext", "cloud1", ISVService.getISVInfo().getId(), "2", "app1");
		HostData.addApp("app2", "a2", "App2", "cloud2");
		HostData.addScript("app1", "kd/a1/s1.ts", "let a = 1;");
		HostData.addScript("app1x", "kd/a1x/s2.ts", "let a = 2;");
		HostData.addScript("app2", "kd/a2/s3.ts", "let a = 3;");
		FormView view = HostForms.open("kingscript_console");
		TreeView tree = view.getControl("treeviewap");
		TreeNode root = tree.getRoots().get(0);
		assertEquals("业务云", root.getText());
		assertEquals("0", tree.getFocusId());
		// cloud1 holds both app1 and app1x yet shows one child, so the extension app gets no node
		// of its own.
		assertEquals(1, tree.getNode("cloud1").getChildren().size());
		assertFalse(((ComboEdit) view.getControl("scripttype")).getComboItems().isEmpty());
		assertEquals(List.of("s1", "s2", "s3"), numbers(view));

		tree.clickNode("cloud1");
		assertEquals(List.of("s1", "s2"), numbers(view));
		tree.clickNode("app2");
		assertEquals(List.of("s3"), numbers(view));
		tree.clickNode("app1");
		assertEquals(List.of("s1", "s2"), numbers(view));
		tree.clickNode("0");
		assertEquals(List.of("s1", "s2", "s3"), numbers(view));

		Search search = view.getControl("searchscript");
		search.enter("s3");
		// The search leaves only s3, so grid row 0 is that script.
		assertEquals(List.of("s3"), numbers(view));
		((EntryGrid) view.getControl("entryentity")).hyperlinkClick("scriptnumber", 0);
		// Exactly one monitor bill exists after the click, and its id must match the page just
		// opened.
		Object monitorId = BusinessDataServiceHelper.load("kingscript_monitor", "id", new QFilter[0])[0].getPkValue();
		assertEquals("kingscript_monitor", view.lastChild().getFormShowParameter().getFormId());
		assertEquals(monitorId, view.lastChild().getModel().getDataEntity().getPkValue());
		((EntryGrid) view.getControl("entryentity")).hyperlinkClick("scriptnumber", 0);
		// A second click on the same row creates no new bill and opens the same one.
		assertEquals(1, BusinessDataServiceHelper.load("kingscript_monitor", "id", new QFilter[0]).length);
		assertEquals(monitorId, view.lastChild().getModel().getDataEntity().getPkValue());
		// An empty search brings back all three scripts.
		search.enter("");
		assertEquals(3, numbers(view).size());

		view.clickItem("level_control");
		assertEquals("kingscript_level_control", ((ListShowParameter) view.lastChild().getFormShowParameter()).getBillFormId());
	}
}
