/*
 * Tests that the bos_scriptlet form opens the bos_script_editor page in its kingscriptframe,
 * passing the stored script as the scriptContext parameter, and that a save copies the editor's
 * text into script_context_tag. The saved bill is then reopened to check that the stored text
 * survives both an untouched editor and an editor page that was closed before saving.
 */
package kd.bos.kingscript.scriptlet.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.host.FormView;
import kd.bos.host.HostData;
import kd.bos.host.HostForms;
import kd.bos.host.HostSessions;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The fragment's code editor page shows the stored script and its text is saved back on an operation. */
class ScriptNodePluginTest {

	/**
	 * Each test starts from reset host data, with user "1" signed in, so records saved by other
	 * tests do not show up here.
	 */
	@BeforeEach
	void signIn() {
		HostData.reset();
		HostSessions.signIn("1", "tester");
	}

	private static KingScriptEdit editor(FormView view) {
		// The editor is the kingscripteditap control of the newest child page, which is the
		// embedded editor page for a scriptlet view.
		return view.lastChild().getControl("kingscripteditap");
	}

	private static String stored(Object pk) {
		return BusinessDataServiceHelper.loadSingle(pk, "bos_scriptlet").getString("script_context_tag");
	}

	@Test
	void editorShowsTheFragmentAndItsTextIsSaved() {
		FormView view = HostForms.open("bos_scriptlet");
		FormShowParameter editorPage = view.lastChild().getFormShowParameter();
		assertEquals("bos_script_editor", editorPage.getFormId());
		assertEquals("kingscriptframe", editorPage.getOpenStyle().getTargetKey());
		// A new fragment passes an empty string rather than leaving the parameter out.
		assertEquals("", editorPage.getCustomParam("scriptContext"));
		view.getModel().setValue("name", "frag");
		editor(view).setText("let a = 1;");
		view.invokeOperation("save");
		Object pk = view.getModel().getDataEntity().getPkValue();
		assertEquals("let a = 1;", stored(pk));

		FormView reopened = HostForms.openBill("bos_scriptlet", pk);
		assertEquals("let a = 1;", reopened.lastChild().getFormShowParameter().getCustomParam("scriptContext"));
		// nothing typed: the stored script stays
		reopened.getModel().setValue("name", "frag2");
		reopened.invokeOperation("save");
		assertEquals("let a = 1;", stored(pk));
		// the editor page is gone: the stored script stays
		editor(reopened).setText("let b = 2;");
		// The text is set before the page closes, so this shows that a closed page's text is not
		// read on save.
		reopened.lastChild().close();
		reopened.invokeOperation("save");
		assertEquals("let a = 1;", stored(pk));
	}
}
