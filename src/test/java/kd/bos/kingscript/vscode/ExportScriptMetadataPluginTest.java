/*
 * Tests kingscript_export_metadata. It pushes init with push class ExportMetaData, and VS Code's
 * reply names the project apps whose scripts fill the source tree. btnadd copies checked scripts
 * into the selected tree under their app and cloud nodes. The tests uncheck what they keep, so the
 * nodes btndel removes are the ones still checked. create pushes upload_script_metadata with the
 * selected paths in uploadts, one entry per script in data, and autoGit false.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.bos.host.HostData;

/** The export dialog publishes the selected scripts of each app and tells VS Code where they are. */
class ExportScriptMetadataPluginTest {
	/**
	 * E and F belong to app a1, and G to app a2.
	 */
	private static final String E = "main/c1/a1/e.ts";
	private static final String F = "main/c1/a1/f.ts";
	private static final String G = "main/c1/a2/g.ts";
	private FormView view;
	private TreeView source;
	private TreeView selected;

	@BeforeEach
	void openWithProjectApps() {
		VsCodeForms.signIn(true);
		HostData.addScript("app1", E, "let e = 1;");
		HostData.addScript("app1", F, "let f = 2;");
		HostData.addApp("app2", "a2", "App2", "cloud1");
		HostData.addScript("app2", G, "let g = 3;");
		view = VsCodeForms.open("kingscript_export_metadata");
		PushContent init = VsCodeForms.lastPushed();
		assertEquals("init", init.getAction());
		assertEquals("ExportMetaData", init.getPushClass());
		VsCodeForms.reply(view, "init", Map.of("isProject", true, "applist", List.of(Map.of("number", "a1"), Map.of("number", "a2"))));
		source = view.getControl("treeviewap");
		selected = view.getControl("selectedtree");
	}

	private void click(String key) {
		view.<Control>getControl(key).click();
	}

	@Test
	void publishesSelectedScripts() {
		assertEquals("e.ts", source.getNode(E).getText());
		source.checkNodes(E, G);
		click("btnadd");
		assertNotNull(selected.getNode(E));
		assertNotNull(selected.getNode("app1"));
		assertNotNull(selected.getNode("cloud1"));
		click("create");
		PushContent push = VsCodeForms.lastPushed();
		assertEquals("upload_script_metadata", push.getAction());
		// The order of uploadts is not fixed, so the paths are compared as sets.
		assertEquals(Set.of(E, G), Set.copyOf((List<?>) push.getPropValue().get("uploadts")));
		List<?> urls = (List<?>) push.getPropValue().get("data");
		// One data entry for each of the two published scripts.
		assertEquals(2, urls.size());
		assertFalse(push.getPropValue().containsKey("error"));
		assertEquals(Boolean.FALSE, push.getPropValue().get("autoGit"));

		// a removed app takes its scripts out of the next publish
		selected.uncheckNodes(E, G, "app1", "cloud1");
		click("btndel");
		click("create");
		assertEquals(List.of(E), VsCodeForms.lastPushed().getPropValue().get("uploadts"));
	}

	@Test
	void nothingSelectedRemoveSearchAndNumbers() {
		click("create");
		assertEquals("tip", view.lastNotice().kind());
		// With nothing selected, create gives a tip, and the last push still carries no values.
		assertTrue(VsCodeForms.lastPushed().getPropValue().isEmpty());
		source.checkNodes(E, F);
		click("btnadd");
		selected.uncheckNodes(E, "app1", "cloud1");
		click("btndel");
		assertNull(selected.getNode(F));
		assertNotNull(selected.getNode(E));
		((Search) view.getControl("searchsrc")).enter("none");
		// A search that matches nothing hides even the app node.
		assertNull(source.getNode("app1"));
		((Search) view.getControl("searchsrc")).enter("App1");
		assertNotNull(source.getNode(E));
		((Search) view.getControl("searchdist")).enter("none");
		assertNull(selected.getNode("app1"));
		view.changeValue("shownum", true);
		// shownum appends the app number in brackets in both trees.
		assertEquals("App1(a1)", source.getNode("app1").getText());
		assertEquals("App1(a1)", selected.getNode("app1").getText());
	}
}
