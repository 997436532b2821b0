package kd.bos.kingscript.openapi.development;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Requests without a page id go to the pushClass handler; a bad pushClass is refused. */
class VsCodeNoticeTest {

	@Test
	void pushClassThatIsNoListenerOrUnknownFails() {
		VsCodeNotice notice = new VsCodeNotice();
		assertEquals("102", notice.sendVsCode("{\"pushClass\":\"kd.bos.kingscript.vscode.PushContent\",\"action\":\"isPluginDebuggable\"}").getErrorCode());
		assertEquals("001", notice.sendVsCode("{\"pushClass\":\"kd.bos.kingscript.vscode.NoSuchListener\",\"action\":\"isPluginDebuggable\"}").getErrorCode());
	}
}
