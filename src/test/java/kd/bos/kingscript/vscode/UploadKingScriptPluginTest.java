/*
 * Checks the kingscript_upload dialog. Opening it pushes get_filelist to VS Code, and the test
 * answers with a file list whose hashes come from the given sources. The tree then shows new,
 * changed and stored-only scripts, disables a script bound to a dynamic plugin and hides unchanged
 * ones. Clicking OK saves the checked changes, writes a log row for each, disables OK and pushes
 * get_filelist again. OK comes back only after VS Code replies VSCodeFinished.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.bos.host.HostData;
import kd.bos.kingscript.openapi.development.util.SHA256Hasher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The upload dialog compares VS Code's files with the stored scripts and pushes the checked changes. */
class UploadKingScriptPluginTest {
	private FormView view;
	private TreeView tree;

	@BeforeEach
	void openWithFileList() {
		// A user with dev-portal permission, and cloud c1 with app a1 (id app1).
		VsCodeForms.signIn(true);
		// A second cloud and app, so files under c2/b1 are stored with bizappid app2.
		HostData.addCloud("cloud2", "c2", "Cloud2");
		HostData.addApp("app2", "b1", "Ledger", "cloud2");
		// upd.ts will be sent with new text and same.ts unchanged. gone.ts is never sent, and
		// bound.ts is referenced by the plugin row below.
		HostData.addScript("app1", "main/c1/a1/upd.ts", "let a = 1;");
		HostData.addScript("app1", "main/c1/a1/same.ts", "let b = 2;");
		HostData.addScript("app1", "main/c1/a1/gone.ts", "let c = 3;");
		HostData.addScript("app1", "main/c1/a1/bound.ts", "let d = 4;");
		// A bos_dynplugin row whose number is bound.ts's path; with it, bound.ts's node is
		// disabled.
		DynamicObject plugin = BusinessDataServiceHelper.newDynamicObject("bos_dynplugin");
		plugin.set("number", "main/c1/a1/bound.ts");
		plugin.set("eventmethod", "ALL");
		plugin.set("bizapp", "app1");
		SaveServiceHelper.save(new DynamicObject[] {plugin});
		view = VsCodeForms.open("kingscript_upload");
		// Opening the dialog is what asks VS Code for its files, so reply() must come after open.
		assertEquals("get_filelist", VsCodeForms.lastPushed().getAction());
		tree = view.getControl("treeviewap");
	}

	/**
	 * Arguments come in path, source pairs. The hash is computed from the source, so same.ts
	 * matches its stored text. appinfo maps cloud and app numbers to the names shown in the tree.
	 */
	private void reply(String... pathAndSource) {
		List<Map<String, String>> files = new java.util.ArrayList<>();
		// Stepping by two reads pathAndSource[i + 1], so an odd count of arguments throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pathAndSource.length; i += 2) {
			files.add(Map.of("fileName", pathAndSource[i], "content", SHA256Hasher.hash(pathAndSource[i + 1]),
					"rawContent", pathAndSource[i + 1]));
		}
		VsCodeForms.reply(view, "get_filelist", Map.of("appinfo", List.of(Map.of("cloudnumber", "c1", "number", "a1", "name", "App1"),
				Map.of("cloudnumber", "c2", "number", "b1", "name", "Ledger")),
				"fileinfo", files));
	}

	@Test
	void uploadsCheckedChanges() {
		// the first "main" of the path is no cloud: the segment after the last "src" starts the script path
		reply("C:\\main\\src\\main\\c1\\a1\\new.ts", "let n = 0;", "C:\\main\\src\\main\\c1\\a1\\upd.ts", "let a = 10;",
				"C:\\main\\src\\main\\c1\\a1\\same.ts", "let b = 2;", "C:\\main\\src\\main\\c1\\a1\\util\\helper.ts", "let h;",
				"C:\\main\\src\\main\\c1\\a1\\lib\\util\\v.ts", "let v;", "C:\\main\\src\\main\\c1\\a1\\app\\util\\u.ts", "let u;",
				"C:\\main\\src\\main\\c2\\b1\\util\\calc.ts", "let c;");
		// folders are told apart by app and parent, not by name and depth
		assertEquals("Ledger(b1)/util/calc.ts", VsCodeForms.shownPath(tree, "main/c2/b1/util/calc.ts"));
		// helper.ts and u.ts both sit in a util folder under a1, at different depths, yet each
		// shows its own path.
		assertEquals("App1(a1)/util/helper.ts", VsCodeForms.shownPath(tree, "main/c1/a1/util/helper.ts"));
		assertEquals("App1(a1)/app/util/u.ts", VsCodeForms.shownPath(tree, "main/c1/a1/app/util/u.ts"));
		// New, changed and stored-only scripts each get their own node color.
		assertEquals("#1BA854", tree.getNode("main/c1/a1/new.ts").getColor());
		assertEquals("#FF8A00", tree.getNode("main/c1/a1/upd.ts").getColor());
		assertEquals("#FF0000", tree.getNode("main/c1/a1/gone.ts").getColor());
		TreeNode bound = tree.getNode("main/c1/a1/bound.ts");
		// bound.ts is shown but cannot be checked; same.ts gets no node at all, because its hash
		// matches.
		assertTrue(bound.isDisabled());
		assertNull(tree.getNode("main/c1/a1/same.ts"));

		// Four changes are checked, including the deletion of gone.ts; bound.ts is left out.
		tree.checkNodes("main/c1/a1/new.ts", "main/c1/a1/upd.ts", "main/c1/a1/gone.ts", "main/c2/b1/util/calc.ts");
		((Button) view.getControl("btnok")).click();
		assertEquals("success", view.lastNotice().kind());
		// The success text carries the count of changes applied, here 4.
		assertTrue(view.lastNotice().text().contains("4"), view.lastNotice().text());
		assertEquals("app2", script("main/c2/b1/util/calc.ts").getString("bizappid"));
		assertEquals("let n = 0;", script("main/c1/a1/new.ts").getString("txt_scriptcontext_tag"));
		assertEquals("let a = 10;", script("main/c1/a1/upd.ts").getString("txt_scriptcontext_tag"));
		assertNull(script("main/c1/a1/gone.ts"));
		// One log row for each of the four changes.
		assertEquals(4, BusinessDataServiceHelper.load("bos_vscode_log", "opname", new QFilter[0]).length);
		// OK stays disabled after the upload, and the dialog asks VS Code for its files again.
		// Only the VSCodeFinished reply enables OK.
		assertFalse(view.isEnable("btnok"));
		assertEquals("get_filelist", VsCodeForms.lastPushed().getAction());
		VsCodeForms.reply(view, "VSCodeFinished", Map.of());
		assertTrue(view.isEnable("btnok"));
	}

	@Test
	void compileErrorOrNothingCheckedIsShown() {
		// A source that does not compile.
		reply("/home/u/ks/src/main/c1/a1/bad.ts", "let x = (1;");
		((Button) view.getControl("btnok")).click();
		assertEquals("tip", view.lastNotice().kind());
		tree.checkNodes("main/c1/a1/bad.ts");
		((Button) view.getControl("btnok")).click();
		// Once the bad file is checked, the compile failure shows as an error and nothing is
		// stored.
		assertEquals("error", view.lastNotice().kind());
		assertNull(script("main/c1/a1/bad.ts"));
	}

	private static DynamicObject script(String path) {
		// Null when no script row has that classname.
		return BusinessDataServiceHelper.loadSingle("ide_pluginscript", "txt_scriptcontext_tag,bizappid", new QFilter[] {new QFilter("classname", "=", path)});
	}
}
