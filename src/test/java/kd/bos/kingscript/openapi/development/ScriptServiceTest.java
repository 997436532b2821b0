/*
 * Exercises ScriptService the way the OpenAPI layer calls it, signed in as user 1001 with ISV id
 * isv1 and production switched off. The host has two clouds and three apps, and scripts are
 * ide_pluginscript rows keyed by their path in classname. The push endpoints take Base64 paths and
 * sources, which b64 produces, and script() loads a row back by path to check what was stored. The
 * tests cover the app tree, per-ISV search, cached hashes, adding, updating and deleting scripts,
 * tenants that keep no source, duplicates and compile failures, and the permission check.
 */
package kd.bos.kingscript.openapi.development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.host.HostData;
import kd.bos.host.HostServices;
import kd.bos.host.HostSessions;
import kd.bos.kingscript.openapi.development.model.SimpleScriptTreeNode;
import kd.bos.kingscript.openapi.development.util.SHA256Hasher;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.crypto.CryptoUtil;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

/** ScriptService as the OpenAPI layer calls it, over the host's apps and stored scripts. */
class ScriptServiceTest {

	private ScriptService service;

	@BeforeEach
	void host() {
		HostData.reset();
		// Host services are reset as well as data, so grants made by another test don't carry
		// over.
		HostServices.reset();
		HostSessions.signIn("1001", "admin");
		ConfigurationUtil.set("isv.id", "isv1");
		ConfigurationUtil.set("env.production", "false");
		service = new ScriptService();
		HostData.addCloud("c1", "cloud1", "Cloud 1");
		HostData.addCloud("c2", "cloud2", "Cloud 2");
		HostData.addApp("a1", "app1", "App 1", "c1");
		HostData.addApp("a2", "app2", "App 2", "c1");
		HostData.addApp("a3", "app3", "App 3", "c2");
	}

	@AfterEach
	void restoreSettings() {
		// The ISV id is cleared from system properties and grants are reset, so later tests start
		// without them.
		System.clearProperty("isv.id");
		HostServices.reset();
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static DynamicObject script(String path) {
		// loadSingle returns null when no row has this path, which is how the delete checks detect
		// that a row is gone.
		return BusinessDataServiceHelper.loadSingle("ide_pluginscript", null, new QFilter("classname", "=", path).toArray());
	}

	@Test
	void searchTreeListsCloudsAndAppsOptionallyOnlyFollowed() {
		// A null filter lists every cloud; node ids are cloud and app ids, while an app node's
		// nodeData is its number.
		List<SimpleScriptTreeNode> clouds = service.searchTree(null).getData();
		assertEquals(List.of("c1", "c2"), clouds.stream().map(SimpleScriptTreeNode::getId).sorted().collect(Collectors.toList()));
		SimpleScriptTreeNode cloud1 = clouds.stream().filter(c -> "c1".equals(c.getId())).findFirst().get();
		assertEquals(Set.of("app1", "app2"), cloud1.getChildren().stream().map(SimpleScriptTreeNode::getNodeData).collect(Collectors.toSet()));

		// Filtering by the followed app number app2 keeps only cloud c1, and under it only app a2.
		List<SimpleScriptTreeNode> followed = service.searchTree(Set.of("app2")).getData();
		assertEquals(1, followed.size());
		assertEquals("c1", followed.get(0).getId());
		assertEquals(List.of("a2"), followed.get(0).getChildren().stream().map(SimpleScriptTreeNode::getId).collect(Collectors.toList()));
	}

	@Test
	void searchScriptsGivesOnlyTheCurrentIsvsScriptsOfTheApp() {
		HostData.addScript("a1", "src/mine.ts", "let a = 1;", "isv1");
		HostData.addScript("a1", "src/theirs.ts", "let b = 2;", "isv2");
		HostData.addScript("a2", "src/other_app.ts", "let c = 3;", "isv1");
		// The result maps path to source and holds only app1's scripts whose ISV is the signed-in
		// ISV, isv1.
		assertEquals(Map.of("src/mine.ts", "let a = 1;"), service.searchScripts("app1").getData());
	}

	@Test
	void compareScriptsHashesByAppCachedUntilAPushAndByPath() {
		HostData.addScript("a2", "src/a.ts", "A1");
		HostData.addScript("a3", "src/b.ts", "B1");
		// Mode 0 hashes each script of the app given by its number with SHA-256.
		assertEquals(Map.of("src/a.ts", SHA256Hasher.hash("A1")), service.compareScripts(0, "app2", null).getData());
		DynamicObject row = script("src/a.ts");
		row.set("txt_scriptcontext_tag", "A2");
		SaveServiceHelper.save(new DynamicObject[] {row});
		// Saving the row directly does not change the answer, so the hash of "A1" is still cached.
		assertEquals(SHA256Hasher.hash("A1"), service.compareScripts(0, "app2", null).getData().get("src/a.ts"));
		// Pushing an update through the service clears the cache, and the next compare hashes
		// "A3".
		service.pushScripts("app2", null, Map.of(b64("src/a.ts"), b64("A3")), null);
		assertEquals(Map.of("src/a.ts", SHA256Hasher.hash("A3")), service.compareScripts(0, "app2", null).getData());

		// Mode 1 takes a path list and needs no app; a blank app, an unknown app and mode 2 each
		// fail with "-1".
		assertEquals(Map.of("src/b.ts", SHA256Hasher.hash("B1")), service.compareScripts(1, null, List.of("src/b.ts")).getData());
		assertEquals("-1", service.compareScripts(0, "", null).getErrorCode());
		assertEquals("-1", service.compareScripts(0, "no_such_app", null).getErrorCode());
		assertEquals("-1", service.compareScripts(2, "app2", null).getErrorCode());
	}

	@Test
	void pushScriptsAddsUpdatesAndDeletes() {
		String path = "src/kd/a.ts";
		// The second argument adds scripts, and the Windows-style separators are stored as
		// "src/kd/a.ts".
		assertTrue(service.pushScripts("app1", Map.of(b64("src\\kd\\a.ts"), b64("let a = {};")), null, null).getData());
		DynamicObject added = script(path);
		assertEquals("let a = {};", added.getString("txt_scriptcontext_tag"));
		// The compile tag holds an encrypted form that decrypts back to the source for this plain
		// script.
		assertEquals("let a = {};", CryptoUtil.decrypt("default", added.getString("txt_scriptcompile_tag")));
		assertEquals("a1", added.getString("bizappid"));
		assertEquals("isv1", added.getString("isv"));
		// The script name is the file name without its folders or the ".ts" extension.
		assertEquals("a", added.getString("txt_scriptname"));

		// pushScriptArr takes a list of update maps; an empty delete list deletes nothing.
		service.pushScriptArr("app1", null, List.of(Map.of(b64(path), b64("let a = [];"))), Collections.emptyList());
		DynamicObject updated = script(path);
		assertEquals("let a = [];", updated.getString("txt_scriptcontext_tag"));
		assertEquals("let a = [];", CryptoUtil.decrypt("default", updated.getString("txt_scriptcompile_tag")));
		// The script version is the row's modify time in milliseconds, written as a string.
		assertEquals(String.valueOf(updated.getDate("modifydate").getTime()), ScriptVersionManager.getVersion(path, null));

		// The fourth argument deletes, and it removes both the row and its version.
		service.pushScripts("app1", null, null, List.of(b64(path)));
		assertNull(script(path));
		assertNull(ScriptVersionManager.getVersion(path, null));
	}

	@Test
	void sourceIsLeftOutForTheNoSourceIsvsOfTheCurrentTenant() {
		service.pushScripts("app1", Map.of(b64("src/t1.ts"), b64("let t = 1;")), null, null);
		assertEquals("let t = 1;", script("src/t1.ts").getString("txt_scriptcontext_tag"));
		// The property named after the tenant id plus "_kingscript.push.nosrc" lists the ISVs
		// whose source is not kept.
		System.setProperty("tenant_nosrc_kingscript.push.nosrc", "isv1");
		System.setProperty("host.tenantId", "tenant_nosrc");
		try {
			// After the tenant property is set, signing in again binds a new context.
			HostSessions.signIn("1001", "admin");
			service.pushScripts("app1", Map.of(b64("src/t2.ts"), b64("let t = 2;")), null, null);
			// The row is saved, but its source column stays empty.
			assertEquals("", script("src/t2.ts").getString("txt_scriptcontext_tag"));
		} finally {
			// Both properties are cleared even if an assertion fails, so other tests keep storing
			// source.
			System.clearProperty("host.tenantId");
			System.clearProperty("tenant_nosrc_kingscript.push.nosrc");
		}
	}

	@Test
	void pushScriptSortsIntoAddAndUpdateAndDoPushScriptsTakesDecodedScripts() {
		HostData.addScript("a1", "src/old.ts", "old");
		// An existing path is updated and a new one is added, with backslashes normalized in the
		// new path.
		service.pushScript("app1", Map.of(b64("src/old.ts"), b64("old2"), b64("src\\new.ts"), b64("new")));
		assertEquals("old2", script("src/old.ts").getString("txt_scriptcontext_tag"));
		assertEquals("new", script("src/new.ts").getString("txt_scriptcontext_tag"));

		// doPushScripts is keyed by app id rather than number, and its paths and sources are not
		// Base64.
		service.doPushScripts(Map.of("a2", Map.of("src/decoded.ts", "let d = 1;")), null, null);
		assertEquals("a2", script("src/decoded.ts").getString("bizappid"));
	}

	@Test
	void pushRefusesADuplicatePathAndReportsACompileFailure() {
		HostData.addScript("a1", "src/dup.ts", "x");
		ScriptException dup = assertThrows(ScriptException.class,
				() -> service.pushScripts("app1", Map.of(b64("src/dup.ts"), b64("y")), null, null));
		// Adding a path that already exists throws, and the stored source stays "x".
		assertTrue(dup.getMessage().contains("already exists"), dup.getMessage());
		assertEquals("x", script("src/dup.ts").getString("txt_scriptcontext_tag"));

		ScriptException bad = assertThrows(ScriptException.class,
				() -> service.pushScripts("app1", Map.of(b64("src/bad.ts"), b64("let a = {;")), null, null));
		// A compile error names the failing path, and nothing is stored for it.
		assertTrue(bad.getMessage().contains("src/bad.ts"), bad.getMessage());
		assertNull(script("src/bad.ts"));
	}

	@Test
	void checkPermissionRefusesProductionOldVersionsAndUsersWithoutPermission() {
		ConfigurationUtil.set("env.production", "true");
		// A production environment is refused with "102" before any other check.
		assertEquals("102", service.checkPermission("13800000000").getErrorCode());
		ConfigurationUtil.set("env.production", "false");
		HostData.setPlatformVersion("7.0.0");
		// Version 7.0.0 gives "101", and 7.0.1 still gives "101" while no permission has been
		// granted.
		assertEquals("101", service.checkPermission("13800000000").getErrorCode());
		HostData.setPlatformVersion("7.0.1");
		assertEquals("101", service.checkPermission("13800000000").getErrorCode());
		// Emptying the industry version table also gives "101".
		DB.execute("DELETE FROM t_bas_industry_version");
		assertEquals("101", service.checkPermission("13800000000").getErrorCode());
		HostData.setPlatformVersion("7.0.1");

		// This grants the user the permission the check looks for on that app.
		HostServices.grant(1001L, "pc_devportal_main", "47150e89000000ac");
		CustomApiResult<Map<String, Object>> granted = service.checkPermission("13800000000");
		assertTrue(granted.isStatus());
		// The granted result reports the permission, the ISV, whether source exists and the
		// platform version.
		assertEquals(Map.of("hasPerm", true, "isv", "isv1", "existSrc", true, "version", "7.0.1"), granted.getData());
		ConfigurationUtil.set("isv.id", "kdxk");
		// With the ISV set to "kdxk", existSrc comes back false.
		assertFalse((Boolean) service.checkPermission("13800000000").getData().get("existSrc"));
	}
}
