/*
 * Tests kingscript_download. It asks VS Code for get_treedata, compares each cloud script with VS
 * Code's file list by the SHA-256 hash of its content, and colours each node as added, changed or
 * unchanged. Files that exist only in VS Code are not shown. Confirming the checked nodes pushes
 * write_file with their paths and cloud sources, and btnok stays disabled until VSCodeFinished.
 * The second test covers the show_unmodified switch, search, shownum, an empty OK and refresh.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.bos.host.HostData;
import kd.bos.kingscript.openapi.development.util.SHA256Hasher;

/** The download dialog shows the cloud's scripts against VS Code's tree and sends the checked ones back. */
class DownloadTsPluginTest {
	/**
	 * ADDED exists only on the cloud. CHANGED and LEDGER_CHANGED differ from VS Code's copies.
	 * SAME and IN_DATA1 match. LEDGER_ADDED is a cloud-only file of app b1 in cloud c2.
	 */
	private static final String ADDED = "main/c1/a1/x.ts";
	private static final String CHANGED = "main/c1/a1/lib/util/y.ts";
	private static final String SAME = "main/c1/a1/util/z.ts";
	private static final String IN_DATA1 = "main/c1/a1/data1/k.ts";
	private static final String LEDGER_ADDED = "main/c2/b1/w.ts";
	private static final String LEDGER_CHANGED = "main/c2/b1/y.ts";
	private FormView view;
	private TreeView tree;

	@BeforeEach
	void openWithTree() {
		VsCodeForms.signIn(true);
		HostData.addCloud("cloud2", "c2", "Cloud2");
		HostData.addApp("app2", "b1", "Ledger", "cloud2");
		HostData.addScript("app1", ADDED, "let x = 1;");
		HostData.addScript("app1", CHANGED, "let y = 2;");
		HostData.addScript("app1", SAME, "let z = 3;");
		HostData.addScript("app1", IN_DATA1, "let k = 4;");
		HostData.addScript("app2", LEDGER_ADDED, "let w = 5;");
		HostData.addScript("app2", LEDGER_CHANGED, "let v = 6;");
		view = VsCodeForms.open("kingscript_download");
		assertEquals("get_treedata", VsCodeForms.lastPushed().getAction());
		replyTree("let y = 20;");
		tree = view.getControl("treeviewap");
	}

	private void replyTree(String localY) {
		// App a1's local list holds CHANGED with the given content, SAME, IN_DATA1 and w.ts, which
		// has no cloud script.
		List<Map<String, String>> sales = List.of(file(CHANGED, localY), file(SAME, "let z = 3;"), file(IN_DATA1, "let k = 4;"), file("main/c1/a1/w.ts", "let w;"));
		List<Map<String, String>> ledger = List.of(file(LEDGER_CHANGED, "let v = 60;"));
		VsCodeForms.reply(view, "get_treedata", Map.of("treeData", List.of(Map.of("number", "a1", "name", "App1", "cloudnumber", "c1", "files", sales),
				Map.of("number", "b1", "name", "Ledger", "cloudnumber", "c2", "files", ledger))));
	}

	private static Map<String, String> file(String path, String source) {
		// fileName is the last path segment, so main/c1/a1/lib/util/y.ts gives y.ts. content is
		// the hash of the source, not the source itself.
		return Map.of("fileName", path.substring(path.lastIndexOf('/') + 1), "filePath", path, "content", SHA256Hasher.hash(source));
	}

	@Test
	void downloadsCheckedFiles() {
		// Added, changed and unchanged files each get their own node colour.
		assertEquals("#1BA854", tree.getNode(ADDED).getColor());
		assertEquals("#FF991C", tree.getNode(CHANGED).getColor());
		assertEquals("#999999", tree.getNode(SAME).getColor());
		assertNull(tree.getNode("main/c1/a1/w.ts"));
		assertEquals("App1/lib/util/y.ts", VsCodeForms.shownPath(tree, CHANGED));
		assertEquals("App1/util/z.ts", VsCodeForms.shownPath(tree, SAME));
		assertEquals("App1/data1/k.ts", VsCodeForms.shownPath(tree, IN_DATA1));

		// y.ts of Ledger is edited in VS Code and not checked: it must not be overwritten
		tree.checkNodes(ADDED, CHANGED, LEDGER_ADDED);
		((Button) view.getControl("btnok")).click();
		assertEquals("confirm", view.lastNotice().kind());
		view.answerConfirm(MessageBoxResult.Yes);
		assertFalse(view.isEnable("btnok"));
		PushContent push = VsCodeForms.lastPushed();
		assertEquals("write_file", push.getAction());
		List<?> written = (List<?>) push.getPropValue().get("files");
		// Exactly the three checked files are written. ADDED is the third, and LEDGER_CHANGED is
		// absent.
		assertEquals(3, written.size(), written.toString());
		// Each written entry carries the cloud source text, not its hash.
		assertTrue(written.contains(Map.of("filePath", CHANGED, "content", "let y = 2;")), written.toString());
		assertTrue(written.contains(Map.of("filePath", LEDGER_ADDED, "content", "let w = 5;")), written.toString());
		VsCodeForms.reply(view, "VSCodeFinished", Map.of());
		assertTrue(view.isEnable("btnok"));
	}

	@Test
	void switchesSearchNothingCheckedAndRefresh() {
		Search search = view.getControl("searchap");
		// Turning show_unmodified on hides SAME but keeps CHANGED.
		view.changeValue("show_unmodified", true);
		assertNull(tree.getNode(SAME));
		assertNotNull(tree.getNode(CHANGED));
		search.enter("z.ts");
		view.changeValue("show_unmodified", false);
		// Searching while SAME is hidden and then switching back redraws the tree with SAME
		// matching the search.
		assertNotNull(tree.getNode(SAME));

		search.enter("y.ts");
		assertNotNull(tree.getNode(CHANGED));
		// The search matches file names, so y.ts keeps CHANGED and drops ADDED.
		assertNull(tree.getNode(ADDED));
		// drawn without numbers, then with them: the app number is found
		view.changeValue("shownum", true);
		search.enter("b1");
		assertNotNull(tree.getNode(LEDGER_ADDED));
		assertNull(tree.getNode(ADDED));
		search.enter("App1");
		assertNotNull(tree.getNode(ADDED));
		assertNull(tree.getNode(LEDGER_ADDED));

		((Button) view.getControl("btnok")).click();
		// OK with nothing checked gives a tip instead of a confirm.
		assertEquals("tip", view.lastNotice().kind());
		((Button) view.getControl("refresh")).click();
		// Refresh empties the tree and asks VS Code for get_treedata again.
		assertTrue(tree.getRoots().isEmpty());
		assertEquals("get_treedata", VsCodeForms.lastPushed().getAction());
		// VS Code now holds the cloud's y.ts: the next switch starts from the new tree
		replyTree("let y = 2;");
		view.changeValue("show_unmodified", true);
		// CHANGED now hashes the same as the cloud copy, so it is hidden like any unchanged file.
		assertNull(tree.getNode(CHANGED));
		assertNotNull(tree.getNode(LEDGER_ADDED));
	}
}
