/*
 * Tests the code fragment tree and fragment lookup reached through ScriptletService.create().
 * Setup builds a group Common holding a subgroup Dates and stores four fragments. today sits under
 * Dates with import code, log and a disabled old sit under Common, and loose has no group. render
 * flattens a tree node into one string, so the whole tree shape, including which fragments are
 * left out, can be compared in a single assertion. The last test opens a host form whose operation
 * plugin calls the service.
 */
package kd.bos.kingscript.scriptlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostData;
import kd.bos.host.HostForms;
import kd.bos.host.HostSessions;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.scriptlet.ScriptletInfoJson;
import kd.sdk.kingscript.scriptlet.ScriptletService;
import kd.sdk.kingscript.scriptlet.ScriptletTreeJson;

/** The code fragment tree and fragments, through ScriptletService.create() as the SDK reaches them. */
class ScriptletServiceImplTest {
	/**
	 * The Common group is kept so its primary key can be compared with the tree's node id.
	 */
	private DynamicObject common;

	@BeforeEach
	void setUp() {
		HostData.reset();
		HostSessions.signIn("10", "alice");
		common = group("Common", null);
		DynamicObject dates = group("Dates", common);
		fragment("today", dates, "import { Dates } from \"kd/sdk\";", "Dates.today();", true);
		fragment("log", common, "", "console.log(1);", true);
		fragment("old", common, "", "old();", false);
		// loose has no group, so the tree shows it directly under the root.
		fragment("loose", null, "", "loose();", true);
	}

	private static DynamicObject group(String name, DynamicObject parent) {
		DynamicObject g = BusinessDataServiceHelper.newDynamicObject("bos_scriptlet_group");
		g.set("name", name);
		g.set("parent", parent);
		SaveServiceHelper.save(new DynamicObject[] {g});
		// Saving assigns the primary key, which lets the returned group serve as a parent or group
		// reference.
		return g;
	}

	private static void fragment(String name, DynamicObject group, String importCode, String code, boolean enable) {
		DynamicObject s = BusinessDataServiceHelper.newDynamicObject("bos_scriptlet");
		s.set("name", name);
		s.set("script_title", name);
		s.set("script_import_code", importCode);
		s.set("script_context_tag", code);
		s.set("enable", enable);
		s.set("group", group);
		SaveServiceHelper.save(new DynamicObject[] {s});
	}

	/** name[children] for groups, name(import|code) for fragments. */
	private static String render(ScriptletTreeJson node) {
		if (node.getType() == 1) {
			return node.getName() + "(" + node.getImportCode() + "|" + node.getCode() + ")";
		}
		// A group node with null children renders as "[]".
		List<ScriptletTreeJson> children = node.getChildren() == null ? List.of() : node.getChildren();
		return node.getName() + children.stream().map(ScriptletServiceImplTest::render).collect(Collectors.joining(",", "[", "]"));
	}

	@Test
	void treeHoldsEnabledFragmentsUnderTheirGroupsWithImportCode() {
		List<ScriptletTreeJson> tree = ScriptletService.create().getCodeEditorFragmentTree();
		// The tree has one root, "All"; old is absent because it is disabled.
		assertEquals(1, tree.size());
		// today carries its import and code, while log and loose show an empty import and a null
		// code.
		assertEquals("All[Common[Dates[today(import { Dates } from \"kd/sdk\";|Dates.today();)],log(|null)],loose(|null)]",
				render(tree.get(0)));
	}

	@Test
	void fragmentsByTheIdsOfTheTree() {
		// The first child of the root is Common, and its id is Common's primary key as a string.
		ScriptletTreeJson groupNode = ScriptletService.create().getCodeEditorFragmentTree().get(0).getChildren().get(0);
		assertEquals(common.getPkValue().toString(), groupNode.getId());
		// These are the ids of today, under Dates, and of log, directly under Common.
		String[] ids = {groupNode.getChildren().get(0).getChildren().get(0).getId(), groupNode.getChildren().get(1).getId()};
		List<ScriptletInfoJson> infos = ScriptletService.create().getCodeEditorFragment(ids);
		// Each info's data is the fragment's code; the values are sorted because the result order
		// is not asserted.
		assertEquals("Dates.today();,console.log(1);", infos.stream().map(ScriptletInfoJson::getData).sorted().collect(Collectors.joining(",")));
		// No ids gives an empty list.
		assertEquals(List.of(), ScriptletService.create().getCodeEditorFragment(new String[0]));
	}

	@Test
	void operationPluginOfAHostFormRunsBothCalls() {
		HostData.addForm("f1", "gl_scriptlet_check", "Check", "app1", "DynamicFormModel",
				"<form id=\"gl_scriptlet_check\"><operation key=\"checkscriptlet\" plugin=\"kd.bos.kingscript.scriptlet.ScriptServiceImplTest\"/></form>");
		// Opening the host form and invoking its checkscriptlet operation runs the configured
		// plugin, and the result must report success.
		OperationResult result = HostForms.open("gl_scriptlet_check").invokeOperation("checkscriptlet");
		assertTrue(result.isSuccess());
	}
}
