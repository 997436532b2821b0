/*
 * Checks deploying .ksc files. One test publishes a script with publishXML, reads deployed.ksc out
 * of the zip in the temp file cache, wipes the host data, and deploys that file. The script text
 * comes back, and its version is the old modifydate in milliseconds. A file of plain bytes fails
 * with an error text and a log holding a stack trace. An empty list succeeds with no error and
 * stores nothing.
 */
package kd.bos.kingscript.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostData;
import kd.bos.host.HostSessions;
import kd.bos.kingscript.openapi.development.PublishService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

/** Deploy a .ksc file that publishXML produced. */
class KingScriptDeployServiceImplTest {
	private static final String PATH = "isv/cloud1/app1/deployed.ts";

	@BeforeEach
	void setUp() {
		HostData.reset();
		HostSessions.signIn("10", "alice");
	}

	private static DynamicObject[] stored() {
		return BusinessDataServiceHelper.load("ide_pluginscript", "classname,txt_scriptcontext_tag,modifydate",
				new QFilter("classname", "=", PATH).toArray());
	}

	private static byte[] publishedKsc() throws Exception {
		HostData.addCloud("c1", "cloud1", "Cloud one");
		HostData.addApp("a1", "app1", "App one", "c1");
		HostData.addScript("a1", PATH, "export class Deployed { }");
		// publishXML returns a key into the temp file cache, and the zip bytes are read from that
		// cache.
		String url = new PublishService().publishXML(1, "app1", List.of(PATH)).getData();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
				CacheFactory.getCommonCacheFactory().getTempFileCache().getBytes(url)))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				// Only the entry whose name ends in deployed.ksc is returned; other entries are
				// skipped.
				if (e.getName().endsWith("deployed.ksc")) {
					return zip.readAllBytes();
				}
			}
		}
		throw new AssertionError("no deployed.ksc in " + url);
	}

	@Test
	void deploySavesScriptAndSetsVersionFromModifyDate() throws Exception {
		byte[] ksc = publishedKsc();
		// Read before the reset, which removes the stored script.
		Date modified = stored()[0].getDate("modifydate");
		HostData.reset();
		// Clearing the cached version means getVersion below shows what deploy set, not an earlier
		// value.
		ScriptVersionManager.clearVersion(PATH, null);

		MetadataDeployResult result = new KingScriptDeployServiceImpl().deploy(List.of(new MetadataDeployFile("app1", ksc)));
		assertTrue(result.isSuccess(), result.getErrorInfo());
		assertEquals("export class Deployed { }", stored()[0].getString("txt_scriptcontext_tag"));
		// The version is modifydate as epoch milliseconds in text, e.g. a date at 1000 ms gives
		// "1000".
		assertEquals(String.valueOf(modified.getTime()), ScriptVersionManager.getVersion(PATH, null));
	}

	@Test
	void badFileIsReportedAndEmptyListChangesNothing() {
		MetadataDeployResult bad = new KingScriptDeployServiceImpl()
				.deploy(List.of(new MetadataDeployFile("app1", "not encrypted".getBytes(StandardCharsets.UTF_8))));
		assertFalse(bad.isSuccess());
		assertTrue(bad.getErrorInfo() != null && !bad.getErrorInfo().isEmpty());
		// "\tat " starts each stack trace line, so the log must include the exception's trace.
		assertTrue(bad.getLog().contains("\tat "), bad.getLog());

		MetadataDeployResult empty = new KingScriptDeployServiceImpl().deploy(List.of());
		assertTrue(empty.isSuccess());
		assertNull(empty.getErrorInfo());
		// Neither deploy stored a script at PATH.
		assertEquals(0, stored().length);
	}
}
