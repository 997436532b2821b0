/*
 * Tests kingscript_project_wizard. Its source tree of clouds and apps sits under a root named
 * "全部", btnadd and btndel fill and trim the selected tree, next and previous switch steps, and the
 * localpath button asks VS Code through get_localpath. The create button pushes creat_project with
 * the project name, local path and app list, then stays disabled until VSCodeFinished. An init
 * reply with isProject true preloads the project's name, path and apps, and those apps cannot be
 * removed. Checks on create report one problem at a time.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.bos.host.HostData;
import kd.bos.host.HostForms;
import kd.bos.mvc.SessionManager;

/** The create-project wizard. */
class ProjectGuidPluginTest {
	private FormView view;
	private TreeView source;
	private TreeView selected;

	@BeforeEach
	void open() {
		VsCodeForms.signIn(true);
		// App2 gets extra values, among them app1, which the creat_project push reports as
		// masternumber a1.
		HostData.addApp("app2", "a2", "App2", "cloud1", "devisv", "2", "app1");
		HostData.addCloud("cloud2", "c2", "Cloud2");
		// App3 lies in a second cloud, c2, which the removal test takes out.
		HostData.addApp("app3", "a3", "App3", "cloud2");
		view = VsCodeForms.open("kingscript_project_wizard");
		source = view.getControl("treeviewap");
		selected = view.getControl("selectedtree");
	}

	private void click(String key) {
		view.<Control>getControl(key).click();
	}

	@Test
	void createsProjectOfSelectedApps() {
		assertEquals("全部", source.getRoots().get(0).getText());
		assertNotNull(source.getNode("app1"));
		// The project name field stays disabled until VS Code answers init.
		assertFalse(view.isEnable("projectname"));
		view.fireClientCallBack("init");
		assertEquals("init", VsCodeForms.lastPushed().getAction());
		VsCodeForms.reply(view, "init", Map.of("isProject", false));
		click("next");
		assertTrue(view.isVisible("create"));
		assertFalse(view.isVisible("next"));
		source.checkNodes("app2");
		click("btnadd");
		assertNotNull(selected.getNode("app2"));
		assertNotNull(selected.getNode("cloud1"));
		click("localpath");
		assertEquals("get_localpath", VsCodeForms.lastPushed().getAction());
		VsCodeForms.reply(view, "get_localpath", Map.of("localPath", "/home/u/ks"));
		assertEquals("/home/u/ks", view.getModel().getValue("localpath"));

		click("create");
		PushContent push = VsCodeForms.lastPushed();
		assertEquals("creat_project", push.getAction());
		// The project name is taken from the last segment of the local path, so /home/u/ks gives
		// ks.
		assertEquals("ks", push.getPropValue().get("projectname"));
		assertEquals("/home/u/ks", push.getPropValue().get("localpath"));
		assertEquals(List.of(Map.of("number", "a2", "name", "App2", "cloudnumber", "c1", "masternumber", "a1")),
				push.getPropValue().get("appmodule"));
		// create stays disabled until VS Code replies VSCodeFinished.
		assertFalse(view.isEnable("create"));
		VsCodeForms.reply(view, "VSCodeFinished", Map.of());
		assertTrue(view.isEnable("create"));
	}

	@Test
	void projectAppsStaySelectedOthersCanBeRemoved() {
		VsCodeForms.reply(view, "init", Map.of("isProject", true, "localpath", "/p", "projectname", "proj",
				"applist", List.of(Map.of("number", "a1"))));
		assertEquals("proj", view.getModel().getValue("projectname"));
		// For an existing project the local path cannot be changed.
		assertFalse(view.isEnable("localpath"));
		assertNotNull(selected.getNode("app1"));
		source.checkNodes("app2");
		click("btnadd");
		selected.uncheckNodes("cloud1", "app2");
		selected.checkNodes("app1");
		click("btndel");
		// App1 came from the project, so removing it gives a tip and it stays.
		assertEquals("tip", view.lastNotice().kind());
		selected.uncheckNodes("app1");
		selected.checkNodes("app2");
		click("btndel");
		assertNull(selected.getNode("app2"));
		assertNotNull(selected.getNode("app1"));
	}

	@Test
	void aRemovedCloudTakesItsAppsOutOfTheProject() {
		view.changeValue("localpath", "/p");
		source.checkNodes("app2", "app3");
		click("btnadd");
		selected.uncheckNodes("cloud1", "app2", "app3");
		click("btndel");
		// Only cloud2 is still checked, so btndel removes it along with app3, and create then
		// sends just a2.
		assertNull(selected.getNode("app3"));
		click("create");
		List<?> apps = (List<?>) VsCodeForms.lastPushed().getPropValue().get("appmodule");
		assertEquals(List.of("a2"), apps.stream().map(app -> ((Map<?, ?>) app).get("number")).collect(Collectors.toList()));
	}

	@Test
	void createTipsComeOneAtATime() {
		source.checkNodes("app1");
		// The four tips are checked together at the end so a failure shows all of them.
		String[] tips = new String[4];
		// No local path is set yet, so the first tip is about the path.
		click("create");
		tips[0] = view.lastNotice().text();
		view.changeValue("localpath", "/p");
		view.changeValue("projectname", "");
		click("create");
		tips[1] = view.lastNotice().text();
		// A name starting with a dot is rejected as invalid.
		view.changeValue("projectname", ".ks");
		click("create");
		tips[2] = view.lastNotice().text();
		// App1 is checked in the source tree but never added, so the last tip is about apps.
		view.changeValue("projectname", "ks");
		click("create");
		tips[3] = view.lastNotice().text();
		assertTrue(tips[0].contains("本地路径") && tips[1].contains("工程名称") && tips[2].contains("不合法") && tips[3].contains("应用"),
				String.join("|", tips));
		// Failed checks leave create enabled.
		assertTrue(view.isEnable("create"));
	}

	@Test
	void searchesShowNumbersAndTabs() {
		((Search) view.getControl("searchsrc")).enter("App2");
		assertNotNull(source.getNode("app2"));
		assertNull(source.getNode("app1"));
		((Search) view.getControl("searchsrc")).enter("");
		source.checkNodes("app1", "app2");
		click("btnadd");
		((Search) view.getControl("searchdist")).enter("App1");
		assertNotNull(selected.getNode("app1"));
		assertNull(selected.getNode("app2"));
		view.changeValue("shownum", true);
		assertEquals("App1(a1)", source.getNode("app1").getText());
		assertEquals("App2(a2)", selected.getNode("app2").getText());
		click("next");
		// previous returns to the first step, showing next and hiding create.
		click("previous");
		assertTrue(view.isVisible("next"));
		assertFalse(view.isVisible("create"));
	}

	@Test
	void withoutPermissionTheFormDoesNotOpen() {
		// Without permission the open is cancelled, and the page is not registered with the
		// session manager.
		VsCodeForms.signIn(false);
		FormView refused = VsCodeForms.open("kingscript_project_wizard");
		assertTrue(refused.getCancelMessage().contains("权限"), refused.getCancelMessage());
		assertNull(SessionManager.getCurrent().getView(refused.getPageId()));

		VsCodeForms.signIn(true);
		// An unknown session parameter is refused with the same permission message.
		FormView unknownSession = HostForms.open("kingscript_project_wizard", Map.of("session", "gone"));
		assertTrue(unknownSession.getCancelMessage().contains("权限"), unknownSession.getCancelMessage());
	}
}
