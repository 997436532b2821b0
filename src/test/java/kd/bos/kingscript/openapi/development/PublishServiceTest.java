/*
 * Tests PublishService's two exports, scripts as a metadata zip and dynamic plugins, and also
 * SDKService.pollSDK. Host data holds one cloud, one app and three scripts, two of which share the
 * file name "demo" apart from case. The publish calls return URLs into the temp file cache.
 * download reads those bytes, unzipKsc decrypts each .ksc entry, and classname parses a deploy
 * text back into its single script row, so each check can trace an entry back to a script path.
 */
package kd.bos.kingscript.openapi.development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostData;
import kd.bos.host.HostSessions;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.lib.crypto.meta.MetaCryptoUtil;

/** Publish scripts as metadata, publish dynamic plugins, poll the script SDK. */
class PublishServiceTest {
	static final String DEMO = "isv/cloud1/app1/Demo.ts";
	/**
	 * This script's file name matches DEMO's apart from case, and the two sit in different
	 * folders, so both would publish as demo.ksc.
	 */
	static final String DEMO_LOWER = "isv/cloud1/app1/sub/demo.ts";
	static final String OTHER = "isv/cloud1/app1/other.ts";

	@BeforeEach
	void setUp() {
		HostData.reset();
		HostSessions.signIn("10", "alice");
		HostData.addCloud("c1", "cloud1", "Cloud one");
		HostData.addApp("a1", "app1", "App one", "c1");
		HostData.addScript("a1", DEMO, "export class Demo { }");
		HostData.addScript("a1", DEMO_LOWER, "export class demo { }");
		HostData.addScript("a1", OTHER, "export class Other { }");
	}

	static byte[] download(String url) {
		// The URL a publish call returns is the key of its bytes in the temp file cache.
		return CacheFactory.getCommonCacheFactory().getTempFileCache().getBytes(url);
	}

	/** Zip entry name -> the decrypted deploy file text of each .ksc entry. */
	static Map<String, String> unzipKsc(String url) throws Exception {
		// A TreeMap sorts entries by name, so the key list can be compared regardless of zip
		// order.
		Map<String, String> files = new TreeMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download(url)))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				if (e.getName().endsWith(".ksc")) {
					// readAllBytes on a ZipInputStream stops at the end of the current entry, so
					// each entry is decrypted on its own.
					files.put(e.getName(), new String(MetaCryptoUtil.decrypt(zip.readAllBytes()), StandardCharsets.UTF_8));
				}
			}
		}
		return files;
	}

	static String classname(String deployText) {
		List<DynamicObject> rows = DeployScript.create(deployText).getScripts();
		// This fails the test unless the deploy text holds exactly one script row.
		assertEquals(1, rows.size());
		return rows.get(0).getString("classname");
	}

	@Test
	void publishByAppAndByPathsZipsEncryptedScripts() throws Exception {
		// Mode 0 publishes every script of the app given by its number, so no path list is needed.
		CustomApiResult<String> byApp = new PublishService().publishXML(0, "app1", null);
		assertTrue(byApp.isStatus(), byApp.getMessage());
		Map<String, String> files = unzipKsc(byApp.getData());
		String dir = "cloud1/1.5/main/app1/metadata/";
		// The clashing name gets a "(1)" suffix, and "demo(1).ksc" sorts before "demo.ksc" because
		// '(' comes before '.'.
		assertEquals(List.of(dir + "demo(1).ksc", dir + "demo.ksc", dir + "other.ksc"), List.copyOf(files.keySet()));
		assertEquals(OTHER, classname(files.get(dir + "other.ksc")));
		// Which of the two scripts gets the suffix is not fixed, so only the pair of classnames is
		// compared.
		assertEquals(Set.of(DEMO, DEMO_LOWER),
				Set.of(classname(files.get(dir + "demo.ksc")), classname(files.get(dir + "demo(1).ksc"))));

		// Mode 1 publishes only the listed paths, and the decrypted file holds the script source.
		Map<String, String> one = unzipKsc(new PublishService().publishXML(1, "app1", List.of(OTHER)).getData());
		assertEquals(List.of(dir + "other.ksc"), List.copyOf(one.keySet()));
		assertTrue(one.get(dir + "other.ksc").contains("export class Other { }"));
	}

	@Test
	void publishWithoutMatchingScriptFails() throws Exception {
		// An unmatched path, an unknown app and a null app in mode 1 all fail with "-1", even
		// though OTHER itself exists.
		assertEquals("-1", new PublishService().publishXML(1, "app1", List.of("isv/cloud1/app1/none.ts")).getErrorCode());
		assertEquals("-1", new PublishService().publishXML(0, "noapp", null).getErrorCode());
		assertEquals("-1", new PublishService().publishXML(1, null, List.of(OTHER)).getErrorCode());
	}

	private static long addPlugin(String className) {
		DynamicObject plugin = BusinessDataServiceHelper.newDynamicObject("bos_dynplugin");
		plugin.set("number", className);
		plugin.set("classname", className);
		plugin.set("eventmethod", "ALL");
		plugin.set("bizapp", "a1");
		SaveServiceHelper.save(new DynamicObject[] {plugin});
		// Saving assigns the primary key, which the binding row then references.
		return (Long) plugin.getPkValue();
	}

	@Test
	void publishDynamicPluginsExportsPluginsThenBindings() {
		long bound = addPlugin(DEMO);
		addPlugin(OTHER);
		DynamicObject bind = BusinessDataServiceHelper.newDynamicObject("bos_dynpluginbind");
		bind.set("dynplugin", bound);
		bind.set("objecttype", "form_f1");
		bind.set("enable", "1");
		SaveServiceHelper.save(new DynamicObject[] {bind});

		// A plugin with a binding yields two files, the plugins file first and then the bindings
		// file; OTHER is left out because it was not requested.
		List<String> urls = new PublishService().publishDynpluginXML(List.of(DEMO)).getData();
		assertEquals(2, urls.size());
		String plugins = new String(download(urls.get(0)), StandardCharsets.UTF_8);
		assertTrue(plugins.contains(DEMO) && !plugins.contains(OTHER), plugins);
		assertTrue(new String(download(urls.get(1)), StandardCharsets.UTF_8).contains("form_f1"));

		// A plugin with no binding yields only the plugins file, and an unknown path yields no
		// files at all.
		List<String> unbound = new PublishService().publishDynpluginXML(List.of(OTHER)).getData();
		assertEquals(1, unbound.size());
		assertTrue(new String(download(unbound.get(0)), StandardCharsets.UTF_8).contains(OTHER));
		assertEquals(List.of(), new PublishService().publishDynpluginXML(List.of("isv/none.ts")).getData());
	}

	@Test
	@SuppressWarnings("unchecked")
	void pollSdkReturnsTheAppsLibraryDeclarations() {
		// The result maps declaration file names to their text, and the key order is asserted
		// exactly.
		CustomApiResult<Object> result = new SDKService().pollSDK("app1");
		assertTrue(result.isStatus());
		Map<String, String> files = (Map<String, String>) result.getData();
		assertEquals(List.of("kd.d.ts", "kd.sdk.d.ts"), List.copyOf(files.keySet()));
		assertTrue(files.get("kd.d.ts").contains("declare module"));
	}
}
