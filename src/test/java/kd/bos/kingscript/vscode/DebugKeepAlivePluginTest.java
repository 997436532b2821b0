/*
 * Tests kingscript_debug_keepalive, opened with a VS Code session's socket id as identifytype. On
 * open it stores the PC session's id as the pcSessionId attribute of the VS Code session and
 * pushes a debugSetPCSession counter to that socket. Each keepalive callback then pushes the next
 * value. When the socket is unregistered, or identifytype is missing, the page sets DEBUG_IS_END
 * and pushes nothing more.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.FormView;
import kd.bos.host.HostForms;
import kd.bos.host.HostSessions;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.session.SessionDAOFactory;

/** The keep-alive page opened on the PC for a VS Code debug session. */
class DebugKeepAlivePluginTest {
	private String vscodeSessionId;
	private String socketId;

	@BeforeEach
	void vscodeSessionWithSocket() {
		vscodeSessionId = HostSessions.signIn("1", "alice").getGlobalSessionId();
		// The socket id embeds the VS Code session id, and pushedCounters matches this exact
		// value.
		socketId = "root" + vscodeSessionId + "vsc01";
		HostSessions.registerSocket(vscodeSessionId, socketId);
		// Clears earlier pushes so only this test's messages are counted.
		PushMessagePublisher.clear();
	}

	private List<String> pushedCounters() {
		// Keeps only messages sent to exactly this one socket and renders each as "method v".
		return PushMessagePublisher.getSent().stream().filter(s -> s.getSocketIds().equals(List.of(socketId)))
				.map(s -> (Map<String, String>) s.getMessage().getContent())
				.map(m -> m.get("method") + " " + m.get("v")).collect(Collectors.toList());
	}

	@Test
	void linksTheSessionsAndPushesACounterUntilTheSocketIsGone() {
		RequestContext pc = HostSessions.signIn("1", "alice");
		FormView view = HostForms.open("kingscript_debug_keepalive", Map.of("identifytype", socketId));
		assertEquals(pc.getGlobalSessionId(),
				SessionDAOFactory.getSessionDAO(vscodeSessionId).getAttribute("pcSessionId"));
		view.fireClientCallBack("keepalive");
		view.fireClientCallBack("keepalive");
		// Opening pushes -1, and each callback adds one, so two callbacks give 1 and 2, and
		// txtvalue shows the last value.
		assertEquals(List.of("debugSetPCSession -1", "debugSetPCSession 1", "debugSetPCSession 2"), pushedCounters());
		assertEquals("2", view.getModel().getValue("txtvalue"));
		assertEquals("alice", view.getModel().getValue("userinfo"));

		HostSessions.unregisterSocket(socketId);
		view.fireClientCallBack("keepalive");
		assertEquals(DebugKeepAlivePlugin.DEBUG_IS_END, view.getModel().getValue("txtvalue"));
		assertTrue(view.isClosed());
		// With the socket gone, no fourth counter is pushed and the page closes.
		assertEquals(3, pushedCounters().size());
	}

	@Test
	void endsAtOnceWithoutIdentifytypeOrWithoutOpenSocket() {
		HostSessions.signIn("1", "alice");
		FormView withoutId = HostForms.open("kingscript_debug_keepalive");
		assertEquals(DebugKeepAlivePlugin.DEBUG_IS_END, withoutId.getModel().getValue("txtvalue"));
		// A page that ends at once registers no client callbacks.
		assertTrue(withoutId.getClientCallBacks().isEmpty());

		HostSessions.unregisterSocket(socketId);
		FormView socketGone = HostForms.open("kingscript_debug_keepalive", Map.of("identifytype", socketId));
		assertEquals(DebugKeepAlivePlugin.DEBUG_IS_END, socketGone.getModel().getValue("txtvalue"));
		assertTrue(socketGone.getClientCallBacks().isEmpty());
		// Nothing is pushed when the socket is gone before the page opens.
		assertTrue(PushMessagePublisher.getSent().isEmpty());
	}
}
