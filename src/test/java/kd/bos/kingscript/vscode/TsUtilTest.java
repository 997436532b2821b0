/*
 * Checks the isPluginDebuggable action and the error codes TsUtil returns for missing input or an
 * unknown action. The send helper here is also used by TsUtilFileTest. send builds the JSON VS
 * Code posts, naming TsUtil as the target class instead of an open page, and hands it to
 * VsCodeNotice.sendVsCode.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kingscript.openapi.development.VsCodeNotice;
import kd.bos.openapi.common.result.CustomApiResult;

/** The isPluginDebuggable action, sent by VS Code without a page id. */
class TsUtilTest {

	/** VS Code's message to TsUtil, without a page id. */
	static CustomApiResult<String> send(String action, Map<String, Object> propValue) {
		// With no pageId the message names its target by pushClass, the class name of TsUtil.
		// action picks the handler, and propValue carries that action's input.
		Map<String, Object> content = new HashMap<>();
		content.put("pushClass", TsUtil.class.getName());
		content.put("action", action);
		content.put("propValue", propValue);
		return new VsCodeNotice().sendVsCode(SerializationUtils.toJsonString(content));
	}

	/**
	 * Only rawContent is put in fileinfo; these tests need nothing more for this action.
	 */
	private static CustomApiResult<String> debuggable(String rawContent) {
		Map<String, Object> fileinfo = new HashMap<>();
		fileinfo.put("rawContent", rawContent);
		return send("isPluginDebuggable", Map.of("fileinfo", fileinfo));
	}

	@Test
	void ordinaryPluginIsDebuggable() {
		CustomApiResult<String> result = debuggable("import { AbstractBillPlugIn } from \"@cosmic/bos-core/kd/bos/bill\";\n"
				+ "class MyPlugin extends AbstractBillPlugIn {\n}\n");
		assertTrue(result.isStatus());
		assertEquals("OK", result.getData());
	}

	@Test
	void taskPluginIsNotDebuggable() {
		// A class extending AbstractTask is refused with 006 whether the base is named directly
		// or, as below, through an import alias.
		CustomApiResult<String> direct = debuggable("class Job extends AbstractTask {\n}\n");
		assertEquals("006", direct.getErrorCode());
		assertTrue(direct.getMessage().contains("调度"), direct.getMessage());
		CustomApiResult<String> aliased = debuggable("import { AbstractTask as Task } from \"@cosmic/bos-core/kd/sdk/task\";\n"
				+ "class Job extends Task {\n}\n");
		assertEquals("006", aliased.getErrorCode());
	}

	@Test
	void missingInputAndUnknownActionFail() {
		// Empty input gives 003, input without fileinfo 004, fileinfo without rawContent 005, and
		// an unknown action 999.
		assertEquals("003", send("isPluginDebuggable", new HashMap<>()).getErrorCode());
		assertEquals("004", send("isPluginDebuggable", Map.of("other", "x")).getErrorCode());
		assertEquals("005", send("isPluginDebuggable", Map.of("fileinfo", Map.of("path", "a.ts"))).getErrorCode());
		assertEquals("999", send("noSuchAction", Map.of("x", "y")).getErrorCode());
	}
}
