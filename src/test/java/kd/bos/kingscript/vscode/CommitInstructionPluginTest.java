/*
 * Checks that btnok and btncancel on kingscript_commit_instruction leave the page open, with no
 * notices and no child pages.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Button;
import kd.bos.host.FormView;
import kd.bos.host.HostForms;
import kd.bos.host.HostSessions;

/** The commit instruction dialog's OK and Cancel do nothing and fail nothing. */
class CommitInstructionPluginTest {

	@Test
	void okAndCancelDoNothing() {
		HostSessions.signIn("1", "tester");
		FormView view = HostForms.open("kingscript_commit_instruction");
		((Button) view.getControl("btnok")).click();
		((Button) view.getControl("btncancel")).click();
		assertTrue(view.getNotices().isEmpty());
		assertTrue(view.getChildren().isEmpty());
		// Even Cancel leaves the view open.
		assertFalse(view.isClosed());
	}
}
