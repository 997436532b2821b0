/*
 * Tests VSCodePushMessageHandle, which forwards a JSON message to a VS Code socket and reports
 * whether a debug id's socket is still open. Setup signs in one session, registers one socket for
 * it and clears earlier pushes. The socket is selected by the debug id carried in the JSON. The
 * handle acts only on ids with the "vscode-" prefix: it drops other messages and reports other ids
 * as alive without checking.
 */
package kd.bos.kingscript.openapi.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.host.HostSessions;
import kd.bos.pushservice.PushMessagePublisher;

class VSCodePushMessageHandleTest {
	private final VSCodePushMessageHandle handle = new VSCodePushMessageHandle();
	private String socketId;

	@BeforeEach
	void signInWithSocket() {
		String sessionId = HostSessions.signIn("1", "alice").getGlobalSessionId();
		// a socket id is 4 characters, the session id and 5 characters
		socketId = "root" + sessionId + "vsc01";
		HostSessions.registerSocket(sessionId, socketId);
		// Clearing after registration leaves an empty list, so the tests can count exactly the
		// pushes made by the handle.
		PushMessagePublisher.clear();
	}

	@Test
	void pushMessageSendsTheJsonToTheRootPageOfTheSocket() {
		// The debugId inside the JSON names the target socket after the "vscode-" prefix.
		String json = "{\"debugId\":\"vscode-" + socketId + "\",\"id\":3,\"result\":{}}";
		handle.pushMessage(json);
		List<PushMessagePublisher.Sent> sent = PushMessagePublisher.getSent();
		assertEquals(1, sent.size());
		assertEquals(List.of(socketId), sent.get(0).getSocketIds());
		PushMessage message = sent.get(0).getMessage();
		// The message goes to the root page, is identified by the socket id and carries the JSON
		// unchanged.
		assertEquals(PushMessageRange.RootPage, message.getRange());
		assertEquals(socketId, message.getIdentify());
		assertEquals(json, message.getContent());
	}

	@Test
	void pushMessageDropsBlankAndNonVsCodeMessages() {
		handle.pushMessage(" ");
		// A "browser-" debug id is not a VS Code id, so the handle sends nothing.
		handle.pushMessage("{\"debugId\":\"browser-" + socketId + "\",\"id\":3}");
		assertTrue(PushMessagePublisher.getSent().isEmpty());
	}

	@Test
	void connectionIsAliveOnlyWhileThatSocketIsOpen() {
		assertTrue(handle.isConnectionAlive("vscode-" + socketId));
		// This builds an id for the same session with a different suffix, "vsc02"; it counts as
		// dead because only "vsc01" is registered.
		String otherOfSameSession = socketId.substring(0, socketId.length() - 5) + "vsc02";
		assertFalse(handle.isConnectionAlive("vscode-" + otherOfSameSession));
		// Unregistering the socket makes its own id report as dead too.
		HostSessions.unregisterSocket(socketId);
		assertFalse(handle.isConnectionAlive("vscode-" + socketId));
		// ids not made by VS Code are not checked
		assertTrue(handle.isConnectionAlive("browser-" + socketId));
	}
}
