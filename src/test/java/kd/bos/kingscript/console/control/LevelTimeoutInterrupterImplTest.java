/*
 * Checks that the engine cuts a script run at the limit that applies to it. That limit comes from
 * a script-level control, the global default property, or the debug default property on a
 * debuggable engine. Each test stores one script at kd/a/Slow.ts, sets a limit of one or two
 * seconds, and evaluates a body that sleeps 60 s. The expected message gives the limit in
 * milliseconds and ends with the name Slow. Setup clears the timeout cache, and teardown clears
 * both system properties, so no test's limit reaches another.
 */
package kd.bos.kingscript.console.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostData;
import kd.bos.host.HostSessions;
import kd.bos.kingscript.console.control.cache.ScriptPathSecurityCache;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.exception.ScriptTimeoutException;
import kd.sdk.kingscript.security.DefaultSecurityController;

/** Script runs driven by the engine under the registered interrupters. Limits are seconds, bodies far longer. */
class LevelTimeoutInterrupterImplTest {
	private static final String PATH = "kd/a/Slow.ts";
	private DynamicObject script;

	@BeforeEach
	void storedScript() {
		HostData.reset();
		HostSessions.signIn("1", "alice");
		// Cleared before any control is saved, so the first run in each test loads that test's
		// controls rather than a cached result.
		ScriptPathSecurityCache.clearTimeoutControl(null);
		script = HostData.addScript("app1", PATH, "export let a = 1;");
	}

	@AfterEach
	void defaultTimeouts() {
		System.clearProperty(DefaultSecurityController.EVAL_TIMEOUT);
		System.clearProperty(DefaultSecurityController.EVAL_DEBUG_TIMEOUT);
	}

	private void limitScriptTo(int seconds) {
		DynamicObject control = BusinessDataServiceHelper.newDynamicObject("kingscript_level_control");
		control.set("billno", "LC-1");
		control.set("control_name", "slow script");
		// Level "S" plus the script's id in entry_script ties the limit to this one script;
		// limit_runtime is in seconds, so 1 becomes the 1000ms in the message.
		control.set("control_level", "S");
		control.set("limit_runtime", BigDecimal.valueOf(seconds));
		control.set("modifytime", new Date());
		control.getDynamicObjectCollection("entry_script").addNew().set("script_basedata", script.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] {control});
	}

	private static Runnable sleep(long millis, AtomicBoolean done) {
		// done is set only when the full sleep completes; an interrupt throws instead and leaves
		// done false.
		return () -> {
			try {
				Thread.sleep(millis);
				done.set(true);
			} catch (InterruptedException e) {
				throw new IllegalStateException("interrupted", e);
			}
		};
	}

	/** Runs a 60 s body and returns the timeout message, checking it was cut well before. */
	private static String timeoutOf(KingScriptEngineImpl engine) {
		AtomicBoolean done = new AtomicBoolean();
		long start = System.currentTimeMillis();
		// The cut must come as ScriptTimeoutException, and 30 s is well under the 60 s body, so
		// passing shows the run was stopped rather than finished.
		ScriptTimeoutException e = assertThrows(ScriptTimeoutException.class, () -> engine.evalPath(PATH, sleep(60_000, done)));
		assertTrue(System.currentTimeMillis() - start < 30_000);
		assertTrue(!done.get());
		return e.getMessage();
	}

	@Test
	void aRunPastItsLimitIsInterruptedAndTheContextRunsAgain() {
		limitScriptTo(1);
		try (KingScriptEngineImpl engine = (KingScriptEngineImpl) ProjectInitializerManager.getEngine(false)) {
			assertEquals("KingScript execute timeout(>1000ms): Slow", timeoutOf(engine));
			AtomicBoolean done = new AtomicBoolean();
			// A 200 ms body under the 1 s limit then completes on the same engine, so the earlier
			// timeout left the engine usable.
			engine.evalPath(PATH, sleep(200, done));
			assertTrue(done.get());
		}
	}

	@Test
	void aScriptWithoutOwnControlGetsTheGlobalDefault() {
		// No control is saved, so the limit comes from this property, given in milliseconds.
		System.setProperty(DefaultSecurityController.EVAL_TIMEOUT, "2000");
		try (KingScriptEngineImpl engine = (KingScriptEngineImpl) ProjectInitializerManager.getEngine(false)) {
			assertEquals("KingScript execute timeout(>2000ms): Slow", timeoutOf(engine));
		}
	}

	@Test
	void aDebuggableEngineUsesTheDebugTimeout() {
		limitScriptTo(1);
		// The script still has its 1 s control, yet getEngine(true) cuts at 1500 ms from this
		// property, so the debug timeout takes precedence on this engine.
		System.setProperty(DefaultSecurityController.EVAL_DEBUG_TIMEOUT, "1500");
		try (KingScriptEngineImpl engine = (KingScriptEngineImpl) ProjectInitializerManager.getEngine(true)) {
			assertEquals("KingScript execute timeout(>1500ms): Slow", timeoutOf(engine));
		}
	}
}
