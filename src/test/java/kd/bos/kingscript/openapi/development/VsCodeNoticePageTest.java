/*
 * Drives kingscript_upload forms through VsCodeForms, which signs in, opens a page and replies as
 * VS Code with a page id and an action. Clicking btnok disables the button until a VSCodeFinished
 * reply reaches the page's plugins. The page's answer is then pushed to its root page. A reply
 * naming an unknown page, or sent by another user, fails with "1002" and leaves the page as it
 * was.
 */
package kd.bos.kingscript.openapi.development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.form.control.Control;
import kd.bos.host.FormView;
import kd.bos.host.HostSessions;
import kd.bos.kingscript.vscode.VsCodeForms;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

/** VS Code's message with a page id reaches that page's plugins, and the page's actions go to its root page. */
class VsCodeNoticePageTest {

	@Test
	void messageReachesOpenPage() {
		VsCodeForms.signIn(true);
		FormView view = VsCodeForms.open("kingscript_upload");
		view.<Control>getControl("btnok").click();
		// The click disables btnok, which stays disabled until VS Code replies.
		assertFalse(view.isEnable("btnok"));
		// The reply from VS Code re-enables the button and returns "ok" as its data.
		CustomApiResult<String> result = VsCodeForms.reply(view, "VSCodeFinished", Map.of());
		assertEquals("ok", result.getData());
		assertTrue(view.isEnable("btnok"));
		// The last push carries the page's answer to its root page, and its content records btnok
		// as enabled.
		PushMessage pushed = PushServiceHelper.getSent().get(PushServiceHelper.getSent().size() - 1);
		assertEquals(PushMessageRange.RootPage, pushed.getRange());
		assertEquals(view.getFormShowParameter().getRootPageId(), pushed.getIdentify());
		assertTrue(pushed.getContent().toString().contains("btnok=true"), pushed.getContent().toString());
	}

	@Test
	void unknownPageOrAnotherUsersPageFails() {
		VsCodeForms.signIn(true);
		String content = "{\"pageId\":\"nosuchpage\",\"action\":\"VSCodeFinished\"}";
		// A page id that matches no open page fails with "1002".
		assertEquals("1002", new VsCodeNotice().sendVsCode(content).getErrorCode());

		FormView view = VsCodeForms.open("kingscript_upload");
		view.<Control>getControl("btnok").click();
		// Once another user is signed in, replying to alice's page fails and btnok stays disabled.
		HostSessions.signIn("2", "other");
		assertEquals("1002", VsCodeForms.reply(view, "VSCodeFinished", Map.of()).getErrorCode());
		assertFalse(view.isEnable("btnok"));
	}
}
