/*
 * Checks the three file actions TsUtil answers when VS Code calls without a page id. Upload writes
 * or updates an ide_pluginscript row and a bos_vscode_log row, download returns a stored script's
 * source, and getmetadata finds the form that lists a plugin class. setUp resets host data and
 * signs a user in before each test. Every request goes through TsUtilTest.send, and results are
 * read back from the stored rows.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.HostData;
import kd.bos.host.HostSessions;
import kd.bos.kingscript.openapi.development.util.SHA256Hasher;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The uploadOneTs, downloadOneTs and getmetadata actions sent by VS Code without a page id. */
class TsUtilFileTest {
	/**
	 * The classname the stored row must carry: the part after "src" of the local paths the upload
	 * tests send.
	 */
	private static final String PATH = "isv/cloud1/app1/plugin/a.ts";
	private RequestContext ctx;

	@BeforeEach
	void setUp() {
		// Clearing host data first keeps logs() counts and stored rows from leaking between tests.
		HostData.reset();
		ctx = HostSessions.signIn("10", "alice");
		// Cloud number cloud1 and app number app1 match PATH's second and third segments, and the
		// upload test expects the row's bizappid to be this app's id, a1.
		HostData.addCloud("c1", "cloud1", "Cloud one");
		HostData.addApp("a1", "app1", "App one", "c1");
	}

	/**
	 * The hash goes in "content" and the source in "rawContent", and they need not agree. The
	 * third upload in the first test relies on that. The session id is added only when withSession
	 * is true.
	 */
	private CustomApiResult<String> upload(String path, String source, String hash, boolean withSession) {
		Map<String, Object> propValue = new HashMap<>();
		propValue.put("fileinfo", Map.of("path", path, "content", hash, "rawContent", source));
		if (withSession) {
			propValue.put("session", ctx.getGlobalSessionId());
		}
		return TsUtilTest.send("uploadOneTs", propValue);
	}

	private static DynamicObject stored(String path) {
		DynamicObject[] rows = BusinessDataServiceHelper.load("ide_pluginscript", "classname,bizappid,txt_scriptcontext_tag",
				new QFilter("classname", "=", path).toArray());
		// Null when no row has that classname, so a test can assert that nothing was stored.
		return rows.length == 0 ? null : rows[0];
	}

	/**
	 * Each log row becomes "username:opdesc" with opdesc trimmed, so one upload by the signed-in
	 * user reads "alice:" plus PATH.
	 */
	private static List<String> logs() {
		return List.of(BusinessDataServiceHelper.load("bos_vscode_log", "username,opdesc", new QFilter[0])).stream()
				.map(o -> o.getString("username") + ":" + o.getString("opdesc").trim()).toList();
	}

	@Test
	void uploadAddsUpdatesAndKeepsUnchangedFiles() {
		String v1 = "export class A { }";
		// A Windows path with backslashes. The stored classname is PATH with forward slashes,
		// taken from after the "src" folder.
		CustomApiResult<String> added = upload("D:\\work\\proj\\src\\isv\\cloud1\\app1\\plugin\\a.ts", v1, SHA256Hasher.hash(v1), true);
		assertTrue(added.isStatus(), added.getMessage());
		assertEquals(v1, stored(PATH).getString("txt_scriptcontext_tag"));
		assertEquals("a1", stored(PATH).getString("bizappid"));
		assertEquals(List.of("alice:" + PATH), logs());

		String v2 = "export class A { run() { } }";
		// A Unix path to the same script, sent without a session: the row's text is replaced, and
		// the log still holds one row.
		assertTrue(upload("/home/u/proj/src/" + PATH, v2, SHA256Hasher.hash(v2), false).isStatus());
		assertEquals(v2, stored(PATH).getString("txt_scriptcontext_tag"));
		assertEquals(1, logs().size());

		// same hash as stored: the text sent is not written
		assertTrue(upload("/home/u/proj/src/" + PATH, "export class B { }", SHA256Hasher.hash(v2), true).isStatus());
		assertEquals(v2, stored(PATH).getString("txt_scriptcontext_tag"));
		assertEquals(1, logs().size());
	}

	@Test
	void uploadFailsForPathWithoutSrcOrCompileError() {
		// A path with no "src" segment gives 1001. A source that does not compile gives 002, with
		// PATH in the message. Neither call stores a row.
		CustomApiResult<String> noSrc = upload("/home/u/proj/lib/" + PATH, "x", "h", false);
		assertEquals("1001", noSrc.getErrorCode());
		CustomApiResult<String> bad = upload("/home/u/proj/src/" + PATH, "export class A { ", "h", false);
		assertEquals("002", bad.getErrorCode());
		assertTrue(bad.getMessage().contains(PATH), bad.getMessage());
		assertEquals(null, stored(PATH));
	}

	@Test
	void downloadReturnsStoredSourceOrFails() {
		// The hash sent ("local-hash") differs from the stored text's hash, and the stored source
		// still comes back as data.
		HostData.addScript("a1", PATH, "export class A { }");
		Map<String, Object> file = Map.of("fileinfo", Map.of("path", PATH, "content", "local-hash"));
		CustomApiResult<String> found = TsUtilTest.send("downloadOneTs", file);
		assertTrue(found.isStatus(), found.getMessage());
		assertEquals("export class A { }", found.getData());

		// No stored script has this path, so the call fails with 001.
		CustomApiResult<String> missing = TsUtilTest.send("downloadOneTs", Map.of("fileinfo", Map.of("path", "isv/cloud1/app1/b.ts", "content", "h")));
		assertEquals("001", missing.getErrorCode());
	}

	@Test
	@SuppressWarnings("unchecked")
	void metadataGivesFormAndItemsOfPluginClass() {
		// The form XML names PATH as a plugin class, which is how getmetadata finds demo_bill from
		// the classname alone.
		HostData.addForm("f1", "demo_bill", "Demo bill", "a1", "BillFormModel",
				"<form id=\"demo_bill\"><plugin class=\"" + PATH + "\"/><field key=\"billno\" name=\"Number\"/>"
				+ "<entry key=\"entryentity\" name=\"Lines\"><field key=\"qty\" name=\"Qty\"/></entry>"
				+ "<control key=\"btnok\" type=\"Button\" name=\"OK\"/></form>");
		CustomApiResult<String> result = TsUtilTest.send("getmetadata", Map.of("classname", PATH));
		assertTrue(result.isStatus(), result.getMessage());
		Map<String, Object> data = SerializationUtils.fromJsonString(result.getData(), Map.class);
		assertEquals("demo_bill", data.get("formid"));
		List<Map<String, String>> items = (List<Map<String, String>>) data.get("items");
		// Items follow document order. A top-level field is typed entity, an entry grid, a field
		// inside an entry entity, and a control form.
		assertEquals(List.of("billno:Number:entity", "entryentity:Lines:grid", "qty:Qty:entity", "btnok:OK:form"),
				items.stream().map(i -> i.get("key") + ":" + i.get("name") + ":" + i.get("type")).toList());

		// A blank classname fails with 1001, the same code as an upload path without "src".
		assertEquals("1001", TsUtilTest.send("getmetadata", Map.of("classname", " ")).getErrorCode());
	}
}
