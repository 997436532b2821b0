/*
 * Tests DebuggerProtocolService's VS Code debugger endpoints. Each endpoint call takes a cid and a
 * debug id. It records JSON messages in DebugInfoRegistry under that debug id and answers each one
 * through PushMessagePublisher to the VS Code socket. Setup signs the same user in twice and
 * registers a socket for the second session. It then opens the keepalive form from the first
 * context with the socket id and leaves the second context bound, because the endpoints are called
 * from there. The helpers read the recorded messages back, so each test can check methods, cids
 * and params in send order.
 */
package kd.bos.kingscript.openapi.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.HostData;
import kd.bos.host.HostForms;
import kd.bos.host.HostSessions;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.sdk.kingscript.debug.client.inspect.domain.type.RuntimeCallFrame;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.exception.ScriptException;

/** The VS Code debugger endpoints, called in a VS Code session linked to a PC session. */
class DebuggerProtocolServiceTest {
	/**
	 * JUnit makes a new test instance for each test method by default, so every test starts with a
	 * fresh service.
	 */
	private final DebuggerProtocolService service = new DebuggerProtocolService();
	private String socketId;
	/**
	 * The "vscode-" prefix marks a debug id made by VS Code, and the endpoints take this form.
	 */
	private String debugId;

	@BeforeEach
	void linkVsCodeSessionToPcSession() {
		// Both stores are cleared first so that messages and scripts from an earlier test don't
		// show up in received() or getScriptPaths().
		HostData.reset();
		DebugInfoRegistry.get().clear();
		RequestContext pc = HostSessions.signIn("1", "alice");
		RequestContext vscode = HostSessions.signIn("1", "alice");
		// The socket id wraps the VS Code session's global id, and the same id is later passed as
		// identifytype.
		socketId = "root" + vscode.getGlobalSessionId() + "vsc01";
		HostSessions.registerSocket(vscode.getGlobalSessionId(), socketId);
		debugId = "vscode-" + socketId;
		// The keepalive form is opened while the PC context is bound, which links that session to
		// the socket; the VS Code context is bound only afterwards.
		RequestContext.set(pc);
		HostForms.open("kingscript_debug_keepalive", Map.of("identifytype", socketId));
		RequestContext.set(vscode);
		// Pushes made during setup are dropped so the answers list in the first test starts with
		// keepAlive.
		PushMessagePublisher.clear();
	}

	/** "id method" of each message the debug session received. */
	private List<String> received() {
		// A message without an id, such as keepAlive, gives "null Debugger.keepAlive" because the
		// map lookup yields null.
		return DebugInfoRegistry.get().requests(debugId).stream().map(this::json)
				.map(m -> m.get("id") + " " + m.get("method")).collect(Collectors.toList());
	}

	private Map<String, Object> json(String s) {
		return SerializationUtils.fromJsonString(s, Map.class);
	}

	private Map<String, Object> lastParams() {
		List<String> requests = DebugInfoRegistry.get().requests(debugId);
		// Reads the params of the most recently recorded message; with no messages, get(-1)
		// throws.
		return (Map<String, Object>) json(requests.get(requests.size() - 1)).get("params");
	}

	@Test
	void keepAlivePrepareAndOnPreparedReachTheDebugSession() {
		// Before prepare has registered any script paths for the debug id, onPrepared fails with
		// "-1".
		assertEquals("-1", service.onPrepared(10, debugId).getErrorCode());
		assertTrue(service.keepAlive(debugId).isStatus());
		// prepare with cid 9 records a single message carrying that cid, and lastCid comes back as
		// 9.
		assertEquals(9, service.prepare(9, debugId, "pool", "kd/a/A.ts", "kd/a/B.ts").getData().getLastCid());
		assertEquals(List.of("kd/a/A.ts", "kd/a/B.ts"), DebugInfoRegistry.get().getScriptPaths(debugId));

		// onPrepared with cid 10 sends four messages numbered 10 to 13, so lastCid is 13.
		CustomApiResult<ProtocolData> prepared = service.onPrepared(10, debugId);
		assertEquals(13, prepared.getData().getLastCid());
		assertEquals(List.of("null Debugger.keepAlive", "9 Debugger.prepare", "10 Runtime.enable",
				"11 Debugger.enable", "12 Runtime.runIfWaitingForDebugger", "13 Debugger.ready"), received());
		// each message is answered to the VS Code socket (through the SDK's pusher)
		List<String> answers = PushMessagePublisher.getSent().stream()
				.filter(s -> s.getSocketIds().equals(List.of(socketId)))
				.map(s -> String.valueOf(json((String) s.getMessage().getContent()).get("id"))).collect(Collectors.toList());
		// Answers reach the socket in the same order the messages were recorded, and keepAlive's
		// id shows as "null".
		assertEquals(List.of("null", "9", "10", "11", "12", "13"), answers);
	}

	@Test
	void prepareWithArgumentsThatDoNotParseFails() {
		// A null path array and a blank path both fail, and the assertion below shows that neither
		// registers the debug id.
		assertEquals("-1", service.prepare(1, debugId, "pool", (String[]) null).getErrorCode());
		assertEquals("-1", service.prepare(1, debugId, "pool", " ").getErrorCode());
		assertFalse(DebugInfoRegistry.get().hasRegistered(debugId));
	}

	@Test
	void everyEndpointFailsInAVsCodeSessionWithoutLinkedPcSession() {
		// This records one message while the link still holds, as a baseline for the count checked
		// at the end.
		service.prepare(1, debugId, "pool", "kd/a/A.ts");
		// Signing in as another user binds a context that no keepalive form links to a PC session.
		HostSessions.signIn("2", "bob");
		List<Supplier<CustomApiResult<?>>> calls = List.of(() -> service.keepAlive(debugId),
				() -> service.prepare(1, debugId, "pool", "kd/a/A.ts"), () -> service.onPrepared(1, debugId),
				() -> service.setBreakpointData(1, debugId, new BreakpointData()),
				() -> service.removeBreakpoint(1, debugId, "b"), () -> service.onScriptParsed(1, debugId),
				() -> service.getProperties(1, debugId, "o", true, true, true, true),
				() -> service.setVariableValue(1, debugId, 0, "x", new RuntimeCallFrame(), "f"),
				() -> service.evaluateOnCallFrame(1, debugId, "x", "f", true, true, true, true, "g"),
				() -> service.setPauseOnExceptions(1, debugId, "all"), () -> service.stepOver(1, debugId),
				() -> service.stepInto(1, debugId), () -> service.stepOut(1, debugId), () -> service.pause(1, debugId),
				() -> service.resume(1, debugId), () -> service.disable(1, debugId));
		for (Supplier<CustomApiResult<?>> call : calls) {
			// Every endpoint returns REQUESTCONTEXT_CHANGE_ERROR's code rather than throwing.
			assertEquals(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(), call.get().getErrorCode());
		}
		// The count is still the one message from before the switch, so none of the failing calls
		// recorded anything.
		assertEquals(1, DebugInfoRegistry.get().requests(debugId).size());
	}

	@Test
	void aBrokenOrGonePcSessionFailsAndLeavesTheVsCodeContextBound() {
		RequestContext vscode = RequestContext.get();
		SessionDAO session = SessionDAOFactory.get();
		// A non-numeric orgId on the linked PC session makes the switch to that session throw.
		SessionDAOFactory.getSessionDAO(session.getAttribute("pcSessionId")).setAttribute("orgId", "none");
		assertThrows(NumberFormatException.class, () -> service.keepAlive(debugId));
		// The exception propagates, yet the VS Code context is still the one bound afterwards.
		assertSame(vscode, RequestContext.get());
		// When pcSessionId names a session that doesn't exist, the call returns the error code
		// instead of throwing, and the context is again left unchanged.
		session.setAttribute("pcSessionId", "gone");
		assertEquals(DebuggerProtocolError.REQUESTCONTEXT_CHANGE_ERROR.getErrCode(), service.keepAlive(debugId).getErrorCode());
		assertSame(vscode, RequestContext.get());
	}

	@Test
	void breakpointsAreSetActivatedAndRemoved() {
		BreakpointData bp = new BreakpointData();
		bp.setUrl("kd/a/A.ts");
		bp.setLineNumber(12);
		bp.setColumnNumber(4);
		// Cid 20 goes to setBreakpointByUrl and cid 21 to setBreakpointsActive, as received()
		// shows below.
		assertEquals(22, service.setBreakpointData(20, debugId, bp).getData().getLastCid());
		// The first recorded message's params hold the url, line and column exactly as they were
		// set on the BreakpointData.
		assertEquals(Map.of("url", "kd/a/A.ts", "lineNumber", 12, "columnNumber", 4),
				json(DebugInfoRegistry.get().requests(debugId).get(0)).get("params"));
		assertEquals(Map.of("active", true), lastParams());
		assertEquals(31, service.removeBreakpoint(30, debugId, "bp-1").getData().getLastCid());
		assertEquals(Map.of("breakpointId", "bp-1"), lastParams());
		assertEquals(List.of("20 Debugger.setBreakpointByUrl", "21 Debugger.setBreakpointsActive",
				"30 Debugger.removeBreakpoint"), received());
	}

	@Test
	void runControlSendsItsMessageWithTheGivenCid() {
		// Each run-control call records exactly one message with the cid it was given;
		// onScriptParsed is sent as Debugger.go.
		service.onScriptParsed(1, debugId);
		service.stepOver(2, debugId);
		service.stepInto(3, debugId);
		service.stepOut(4, debugId);
		service.pause(5, debugId);
		service.resume(6, debugId);
		service.disable(7, debugId);
		assertEquals(8, service.setPauseOnExceptions(8, debugId, "uncaught").getData().getLastCid());
		assertEquals(Map.of("state", "uncaught"), lastParams());
		assertEquals(List.of("1 Debugger.go", "2 Debugger.stepOver", "3 Debugger.stepInto", "4 Debugger.stepOut",
				"5 Debugger.pause", "6 Debugger.resume", "7 Debugger.disable", "8 Debugger.setPauseOnExceptions"),
				received());
	}

	@Test
	void inspectionSendsItsArguments() {
		// The four booleans map in order to ownProperties, generatePreview, accessorPropertiesOnly
		// and nonIndexedPropertiesOnly.
		service.getProperties(1, debugId, "obj-1", true, false, true, false);
		assertEquals(Map.of("objectId", "obj-1", "ownProperties", true, "generatePreview", false,
				"accessorPropertiesOnly", true, "nonIndexedPropertiesOnly", false), lastParams());
		RuntimeCallFrame value = new RuntimeCallFrame();
		value.setValue(42);
		// The RuntimeCallFrame is sent as a nested newValue object, and 42 is read from its
		// "value" key.
		service.setVariableValue(2, debugId, 1, "count", value, "frame-0");
		Map<String, Object> params = lastParams();
		assertEquals(List.of(1, "count", 42, "frame-0"), List.of(params.get("scopeNumber"), params.get("variableName"),
				((Map<?, ?>) params.get("newValue")).get("value"), params.get("callFrameId")));
		// The booleans map in order to silent, returnByValue, generatePreview and
		// includeCommandLineAPI, followed by the object group.
		service.evaluateOnCallFrame(3, debugId, "a + 1", "frame-0", true, false, true, false, "console");
		assertEquals(Map.of("expression", "a + 1", "callFrameId", "frame-0", "silent", true, "returnByValue", false,
				"generatePreview", true, "includeCommandLineAPI", false, "objectGroup", "console"), lastParams());
		assertEquals(List.of("1 Runtime.getProperties", "2 Debugger.setVariableValue", "3 Debugger.evaluateOnCallFrame"),
				received());
	}

	@Test
	void mockRunScriptUsesTheDebugEngineOnlyForPreparedPaths() {
		HostData.addScript("app1", "kd/a/A.ts", "export let a = 1;");
		HostData.addScript("app1", "kd/a/B.ts", "export let b = 1;");
		// Only A.ts is prepared, and the push from prepare is cleared so the checks below see only
		// mockRunScript's pushes.
		service.prepare(1, debugId, "pool", "kd/a/A.ts");
		PushMessagePublisher.clear();

		// B.ts exists but is not prepared, so it runs and succeeds without pushing anything.
		assertTrue(service.mockRunScript("kd/a/B.ts").isStatus());
		assertTrue(PushMessagePublisher.getSent().isEmpty());
		assertTrue(service.mockRunScript("kd/a/A.ts").isStatus());
		// For the prepared path, the first push is a Debugger.scriptParsed message whose params
		// carry only the url.
		Map<String, Object> parsed = json((String) PushMessagePublisher.getSent().get(0).getMessage().getContent());
		assertEquals("Debugger.scriptParsed", parsed.get("method"));
		assertEquals(Map.of("url", "kd/a/A.ts"), parsed.get("params"));
		// A path with no stored script throws ScriptException rather than returning a failed
		// result.
		assertThrows(ScriptException.class, () -> service.mockRunScript("kd/a/Missing.ts"));
	}
}
