/*
 * The example: the host's part, on the stand-in host of stubs/. It starts the host, signs one user in with
 * dev-portal permission, gives it one cloud and one app, then calls the project as VS Code and a browser do
 * and prints what comes back.
 */
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.bos.host.HostData;
import kd.bos.host.HostForms;
import kd.bos.host.HostServices;
import kd.bos.host.HostSessions;
import kd.bos.kingscript.openapi.development.ScriptService;
import kd.bos.kingscript.openapi.development.VsCodeNotice;
import kd.bos.kingscript.openapi.development.util.SHA256Hasher;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.service.ServiceFactory;

/**
 * Resets the host's data, registers cloud c1 and app a1, signs in user "1" and grants it one
 * permission item on pc_devportal_main, then calls the script services as VS Code and a browser
 * would, printing each result as JSON. The first part pushes two Base64-encoded scripts through
 * ScriptService, then compares and searches app a1. The second part opens the kingscript_upload
 * form with the session id and shows the first message that form pushed to VS Code. It answers
 * that message through VsCodeNotice with a file list and prints the tree the form built. Order
 * matters: the sign-in and grant come before every service call, and the reply must carry the page
 * id of the open upload form.
 */
public class HostExample {
	public static void main(String[] args) {
		HostData.reset();
		HostData.addCloud("cloud1", "c1", "Cloud One");
		HostData.addApp("app1", "a1", "App One", "cloud1");
		String session = HostSessions.signIn("1", "developer").getGlobalSessionId();
		HostServices.grant(1L, "pc_devportal_main", "47150e89000000ac");

		ScriptService scripts = (ScriptService) ServiceFactory.getService("ScriptService");
		Map<String, String> add = new HashMap<>();
		// Both the key and the value are Base64 of UTF-8 bytes, and the path sits under c1/a1, the
		// numbers given to addCloud and addApp above.
		add.put(base64("main/c1/a1/hello.ts"), base64("export function hello() { return 'hello'; }"));
		add.put(base64("main/c1/a1/sum.ts"), base64("export function sum(a, b) { return a + b; }"));
		// Only the first map is filled, with two files; the second map and the list are passed
		// empty.
		print("pushScripts", scripts.pushScripts("a1", add, Map.of(), List.of()));
		print("compareScripts", scripts.compareScripts(0, "a1", List.of()));
		print("searchScripts", scripts.searchScripts("a1"));

		FormView upload = HostForms.open("kingscript_upload", Map.of("session", session));
		// get(0) takes the first pushed message, so opening the form must have pushed at least
		// one.
		System.out.println("upload form asks VS Code: " + SerializationUtils.toJsonString(PushMessagePublisher.getSent().get(0).getMessage().getContent()));
		String source = "export function hello() { return 'hello, world'; }";
		// content is the SHA-256 hex of the text and rawContent the text itself; the path ends in
		// the same main/c1/a1/hello.ts that was pushed, but the text differs from what was pushed.
		Map<String, Object> reply = Map.of("pageId", upload.getPageId(), "action", "get_filelist", "propValue", Map.of(
				"appinfo", List.of(Map.of("cloudnumber", "c1", "number", "a1", "name", "App One")),
				"fileinfo", List.of(Map.of("fileName", "/home/dev/project/src/main/c1/a1/hello.ts", "content", SHA256Hasher.hash(source), "rawContent", source))));
		print("sendVsCode", new VsCodeNotice().sendVsCode(SerializationUtils.toJsonString(reply)));
		// The reply fills the upload form's treeviewap control; each root is printed with its
		// children two spaces deeper per level.
		TreeView tree = upload.getControl("treeviewap");
		for (TreeNode root : tree.getRoots()) {
			printTree(root, "");
		}
	}

	/**
	 * Encodes the UTF-8 bytes as standard Base64, so "ab" becomes "YWI=".
	 */
	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static void print(String call, Object result) {
		System.out.println(call + " -> " + SerializationUtils.toJsonString(result));
	}

	private static void printTree(TreeNode node, String indent) {
		// A node's color, when set, is appended in brackets; a node without one prints only its
		// text.
		System.out.println(indent + node.getText() + (node.getColor() == null ? "" : " [" + node.getColor() + "]"));
		// Null children marks a leaf, where the recursion stops.
		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				printTree(child, indent + "  ");
			}
		}
	}
}
