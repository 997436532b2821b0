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

/** Job 22: the download dialog shows the cloud's scripts against VS Code's tree and sends the checked ones back. */
class DownloadTsPluginTest {
	private static final String ADDED = "main/c1/a1/x.ts";
	private static final String CHANGED = "main/c1/a1/y.ts";
	private static final String SAME = "main/c1/a1/util/z.ts";
	private FormView view;
	private TreeView tree;

	@BeforeEach
	void openWithTree() {
		VsCodeForms.signIn(true);
		HostData.addScript("app1", ADDED, "let x = 1;");
		HostData.addScript("app1", CHANGED, "let y = 2;");
		HostData.addScript("app1", SAME, "let z = 3;");
		view = VsCodeForms.open("kingscript_download");
		assertEquals("get_treedata", VsCodeForms.lastPushed().getAction());
		List<Map<String, String>> files = List.of(file(CHANGED, "let y = 20;"), file(SAME, "let z = 3;"), file("main/c1/a1/w.ts", "let w;"));
		VsCodeForms.reply(view, "get_treedata", Map.of("treeData",
				List.of(Map.of("number", "a1", "name", "App1", "cloudnumber", "c1", "files", files))));
		tree = view.getControl("treeviewap");
	}

	private static Map<String, String> file(String path, String source) {
		return Map.of("fileName", path.substring(path.lastIndexOf('/') + 1), "filePath", path, "content", SHA256Hasher.hash(source));
	}

	@Test
	void downloadsCheckedFiles() {
		assertEquals("#1BA854", tree.getNode(ADDED).getColor());
		assertEquals("#FF991C", tree.getNode(CHANGED).getColor());
		assertEquals("#999999", tree.getNode(SAME).getColor());
		assertNull(tree.getNode("main/c1/a1/w.ts"));

		tree.checkNodes(ADDED, CHANGED);
		((Button) view.getControl("btnok")).click();
		assertEquals("confirm", view.lastNotice().kind());
		view.answerConfirm(MessageBoxResult.Yes);
		assertFalse(view.isEnable("btnok"));
		PushContent push = VsCodeForms.lastPushed();
		assertEquals("write_file", push.getAction());
		List<?> written = (List<?>) push.getPropValue().get("files");
		assertEquals(2, written.size());
		assertTrue(written.contains(Map.of("filePath", CHANGED, "content", "let y = 2;")), written.toString());
		VsCodeForms.reply(view, "VSCodeFinished", Map.of());
		assertTrue(view.isEnable("btnok"));
	}

	@Test
	void switchesSearchNothingCheckedAndRefresh() {
		view.changeValue("show_unmodified", true);
		assertNull(tree.getNode(SAME));
		assertNotNull(tree.getNode(CHANGED));
		view.changeValue("show_unmodified", false);
		assertNotNull(tree.getNode(SAME));

		((Search) view.getControl("searchap")).enter("y.ts");
		assertNotNull(tree.getNode(CHANGED));
		assertNull(tree.getNode(ADDED));
		((Search) view.getControl("searchap")).enter("App1");
		assertNotNull(tree.getNode(ADDED));

		((Button) view.getControl("btnok")).click();
		assertEquals("tip", view.lastNotice().kind());
		((Button) view.getControl("refresh")).click();
		assertTrue(tree.getRoots().isEmpty());
		assertEquals("get_treedata", VsCodeForms.lastPushed().getAction());
	}
}
