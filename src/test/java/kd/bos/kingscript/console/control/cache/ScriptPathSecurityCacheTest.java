/*
 * Checks which level control supplies a script's time limit. Setup signs in, registers the
 * account, clears the cache and stores three scripts of app1: two in module m1 and one in m2.
 * Results are cached until clearTimeoutControl is called. The most specific level with a matching
 * control wins, in the order script S, module M, level T, then global G. Within one level the
 * lowest limit wins. A global control of 20 s replaces the built-in Global:60 default.
 */
package kd.bos.kingscript.console.control.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostData;
import kd.bos.host.HostServices;
import kd.bos.host.HostSessions;
import kd.bos.kingscript.console.control.LevelControl;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.monitor.timeout.service.TimeoutConfig;

/** The time limit of a script, as the SDK's TimeoutConfig resolves it. */
class ScriptPathSecurityCacheTest {
	private static final String S1 = "isv/cloud1/app1/m1/one.ts";
	private static final String S2 = "isv/cloud1/app1/m1/two.ts";
	private static final String S3 = "isv/cloud1/app1/m2/three.ts";
	private String s1Id;

	@BeforeEach
	void setUp() {
		HostData.reset();
		HostServices.reset();
		RequestContext ctx = HostSessions.signIn("10", "alice");
		HostServices.addAccount(ctx.getAccountId(), ctx.getTenantId(), "main");
		ScriptPathSecurityCache.clearTimeoutControl(null);
		HostData.addCloud("c1", "cloud1", "Cloud one");
		HostData.addApp("a1", "app1", "App one", "c1");
		s1Id = script(S1, "m1");
		script(S2, "m1");
		script(S3, "m2");
	}

	private static String script(String path, String module) {
		DynamicObject s = HostData.addScript("a1", path, "export class X { }");
		s.set("scriptmodule", module);
		SaveServiceHelper.save(new DynamicObject[] {s});
		return s.getPkValue().toString();
	}

	private static void control(String name, String level, int seconds, String module, String scriptId) {
		DynamicObject c = BusinessDataServiceHelper.newDynamicObject("kingscript_level_control");
		c.set("billno", name);
		c.set("control_name", name);
		c.set("control_level", level);
		c.set("limit_runtime", seconds);
		c.set("module", module);
		if (scriptId != null) {
			c.getDynamicObjectCollection("entry_script").addNew().set("script_basedata", scriptId);
		}
		SaveServiceHelper.save(new DynamicObject[] {c});
	}

	private static String limit(String path) {
		LevelControl control = ScriptPathSecurityCache.getTimeoutControl(path);
		// Formats the result as name:seconds, e.g. Global:60, or null when no control applies.
		return control == null ? null : control.getControlName() + ":" + control.getLimitRuntime().intValue();
	}

	@Test
	void mostSpecificLevelWinsWithItsStrictestControl() {
		assertEquals("Global:60", limit(S1));
		// A path with no stored script gets null, not the default.
		assertNull(limit("isv/cloud1/app1/none.ts"));

		control("g", "G", 50, null, null);
		control("t1", "T", 45, null, null);
		control("t2", "T", 40, null, null);
		control("m1a", "M", 30, "m1", null);
		control("m1b", "M", 25, "m1", null);
		control("s1", "S", 10, null, s1Id);
		// Still Global:60 because the first lookup cached S1's result; the new controls are unseen
		// until the cache is cleared.
		assertEquals("Global:60", limit(S1));

		ScriptPathSecurityCache.clearTimeoutControl(null);
		// S1's own script control at 10 s beats the module, T and G controls.
		assertEquals("s1:10", limit(S1));
		// S2 has no script control, so module m1 applies, and 25 beats 30.
		assertEquals("m1b:25", limit(S2));
		// Module m2 has no control, so level T applies, where 40 beats 45; the G control at 50
		// loses to T.
		assertEquals("t2:40", limit(S3));
	}

	@Test
	void globalControlBelowTheDefaultWins() {
		control("g", "G", 20, null, null);
		assertEquals("g:20", limit(S3));
	}

	@Test
	void preheatLoadsTheAccountsControls() {
		((TimeoutConfig) ServiceFactory.getService(TimeoutConfig.class.getName())).preheat();
		// Preheat already filled the cache, so this 15 s control, saved afterwards, does not show.
		control("t", "T", 15, null, null);
		assertEquals("Global:60", limit(S3));
	}
}
