/*
 * Tests kingscript_vsplugins. On open it loads bos_vsviewplugin into its pagecontainer with the
 * session, userId and an empty searchcontent, and other parameters are not passed on. Non-blank
 * text in searchap opens bos_vsplugin_search instead, listing the bindings of .ts plugins that
 * match the text, and blank text brings back the binding form. Opening is cancelled without
 * permission.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.host.FormView;
import kd.bos.host.HostData;
import kd.bos.host.HostForms;
import kd.bos.service.dynplugin.DynPlugin;
import kd.bos.service.dynplugin.DynPluginBind;
import kd.bos.servicehelper.dynplugin.DynamicPluginServiceHelper;

/** The plugin search host shows the binding form, or the bindings of .ts plugins matching the search text. */
class TsPluginsPluginTest {

	/**
	 * Saves an app1 plugin for the class name with event method ALL and interface type "1", then
	 * an enabled binding of it to the form. The plugin id comes from the data of the save result.
	 */
	private static void bind(String className, String formId) {
		DynPlugin plugin = new DynPlugin();
		plugin.setClassName(className);
		plugin.setEventmethod("ALL");
		plugin.setBizapp("app1");
		plugin.setInterfacetype("1");
		DynPluginBind bind = new DynPluginBind();
		bind.setDynpluginId((Long) DynamicPluginServiceHelper.saveDynPlugin(plugin).getData());
		bind.setObjecttype(formId);
		bind.setEnable("1");
		DynamicPluginServiceHelper.saveDynPluginBind(bind);
	}

	@Test
	void blankTextShowsTheBindingFormOtherTextTheMatchingTsBindings() {
		VsCodeForms.signIn(true);
		HostData.addScript("app1", "main/c1/a1/find.ts", "let a = 1;");
		HostData.addScript("app1", "main/c1/a1/other.js", "let b = 1;");
		HostData.addForm("f1", "bos_scriptlet", "Fragment", "app1", "BaseFormModel", null);
		bind("main/c1/a1/find.ts", "f1");
		bind("main/c1/a1/other.js", "f1");
		FormView view = HostForms.open("kingscript_vsplugins", Map.of("session", VsCodeForms.session, "userId", "1", "other", "x"));
		FormShowParameter list = view.lastChild().getFormShowParameter();
		assertEquals("bos_vsviewplugin", list.getFormId());
		assertEquals("pagecontainer", list.getOpenStyle().getTargetKey());
		// The "other" parameter is dropped, and searchcontent starts empty.
		assertEquals(Map.of("session", VsCodeForms.session, "userId", "1", "searchcontent", ""), list.getCustomParams());

		// both plugins are of app a1: only the .ts one is listed
		((Search) view.getControl("searchap")).enter("a1");
		FormView found = view.lastChild();
		assertEquals("bos_vsplugin_search", found.getFormShowParameter().getFormId());
		assertEquals(1, found.getModel().getEntryRowCount("entryentity"));
		assertEquals("main/c1/a1/find.ts", found.getModel().getValue("plugin", 0));
		assertEquals("Fragment(bos_scriptlet)", found.getModel().getValue("form", 0));
		assertEquals("App1(a1)", found.getModel().getValue("app", 0));
		// The label counts the listed rows and echoes the search text.
		assertEquals("以为您查询到 1处，关联“a1”插件 ：", ((Label) found.getControl("labelap")).getText());

		((Search) view.getControl("searchap")).enter("Fragment");
		// The search also matches the form name: "Fragment" finds the same single .ts binding.
		assertEquals(1, view.lastChild().getModel().getEntryRowCount("entryentity"));
		((Search) view.getControl("searchap")).enter("nothing");
		assertEquals("以为您查询到 0处，关联“nothing”插件 ：", ((Label) view.lastChild().getControl("labelap")).getText());
		((Search) view.getControl("searchap")).enter(" ");
		// Text of only spaces counts as blank and shows the binding form again.
		assertEquals("bos_vsviewplugin", view.lastChild().getFormShowParameter().getFormId());

		VsCodeForms.signIn(false);
		// Without permission the form is cancelled.
		assertNotNull(VsCodeForms.open("kingscript_vsplugins").getCancelMessage());
	}
}
