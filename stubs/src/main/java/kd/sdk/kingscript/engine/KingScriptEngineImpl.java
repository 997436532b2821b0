/* Stand-in for the script SDK's engine: finds the stored script in ide_pluginscript and evaluates it
 * under the registered interrupter (startTiming, run every 50 ms, endTiming, onTimeout). No script
 * language is run; the host can evaluate a body of its own with evalPath(path, body). */
package kd.sdk.kingscript.engine;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.graalvm.polyglot.Context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.kingscript.debug.endpoint.DebugServerEndpoint;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.monitor.timeout.service.LevelTimeoutInterrupter;

public class KingScriptEngineImpl implements KingScriptEngine {

	static final long TICK_MILLIS = 50;

	private static final ScheduledExecutorService TICKER = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "kingscript-interrupter");
		t.setDaemon(true);
		return t;
	});

	private final String debugId;
	private final boolean debuggable;
	private final Context context = Context.create("js");
	private final KingScriptContext kingScriptContext = new KingScriptContext(context);
	private final KingScriptEngineOptions options = new KingScriptEngineOptions();
	private final LevelTimeoutInterrupter interrupter;

	/** debugId: the debug session this engine reports to (debuggable engines), may be null. */
	public KingScriptEngineImpl(String name, boolean debuggable, String debugId) {
		this.debuggable = debuggable;
		this.debugId = debugId;
		String key = LevelTimeoutInterrupter.class.getName() + (debuggable ? ".debug" : "");
		Class<?> cls = ServiceFactory.getServiceClass(key);
		try {
			interrupter = cls == null ? null : (LevelTimeoutInterrupter) cls
					.getConstructor(String.class, Context.class, KingScriptEngineImpl.class)
					.newInstance(name, context, this);
		} catch (ReflectiveOperationException e) {
			throw ScriptException.wrap(e);
		}
	}

	@Override
	public boolean isDebuggable() {
		return debuggable;
	}

	@Override
	public void evalPath(String scriptPath) {
		evalPath(scriptPath, () -> { });
	}

	/** Host-side: evaluates body as the stored script of scriptPath, under that script's timing. */
	public void evalPath(String scriptPath, Runnable body) {
		DynamicObject script = BusinessDataServiceHelper.loadSingleFromCache("ide_pluginscript",
				"id, txt_scriptname, classname", new QFilter("classname", "=", scriptPath).toArray());
		if (script == null) {
			throw new ScriptException("Script not found: " + scriptPath);
		}
		String scriptName = StringUtils.defaultIfBlank(script.getString("txt_scriptname"), scriptPath);
		KingScriptContext previous = KingScriptContext.bind(kingScriptContext);
		try {
			if (debuggable && debugId != null) {
				DebugServerEndpoint.event(debugId, "Debugger.scriptParsed", Collections.singletonMap("url", scriptPath));
			}
			eval(scriptName, scriptPath, body);
		} finally {
			KingScriptContext.bind(previous);
		}
	}

	private void eval(String scriptName, String scriptPath, Runnable body) {
		ScheduledFuture<?> tick = null;
		if (interrupter != null) {
			interrupter.startTiming(scriptName, scriptPath);
			tick = TICKER.scheduleAtFixedRate(this::tick, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
		}
		Throwable failure = null;
		try {
			context.enter();
			try {
				body.run();
			} finally {
				context.leave();
			}
		} catch (Throwable t) {
			failure = t;
		} finally {
			if (interrupter != null) {
				interrupter.endTiming();
				tick.cancel(false);
			}
		}
		if (interrupter != null) {
			interrupter.onTimeout();
		}
		if (failure != null) {
			throw ScriptException.wrap(failure);
		}
	}

	private void tick() {
		try {
			interrupter.run();
		} catch (RuntimeException e) {
			org.slf4j.LoggerFactory.getLogger(KingScriptEngineImpl.class).warn(e.getMessage(), e);
		}
	}

	public KingScriptContext getKingScriptContext() {
		return kingScriptContext;
	}

	public KingScriptEngineOptions getOptions() {
		return options;
	}

	@Override
	public void close() {
		if (interrupter != null) {
			interrupter.destroy();
		}
		context.close();
	}
}
