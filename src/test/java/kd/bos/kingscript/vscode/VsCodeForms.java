package kd.bos.kingscript.vscode;

import java.util.ArrayList;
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
import kd.bos.kingscript.openapi.development.VsCodeNotice;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

/** The VS Code side of the forms' tests: a signed-in user, the forms it opens, VS Code's replies and what reaches VS Code. */
public final class VsCodeForms {
	public static String session;

	private VsCodeForms() {
	}

	/** Empty host data, cloud c1 with app a1, and a signed-in user with (or without) dev-portal permission. */
	public static void signIn(boolean devPortal) {
		HostData.reset();
		PushMessagePublisher.clear();
		PushServiceHelper.clear();
		HostData.addCloud("cloud1", "c1", "Cloud1");
		HostData.addApp("app1", "a1", "App1", "cloud1");
		String userId = devPortal ? "1" : "2";
		session = HostSessions.signIn(userId, "tester").getGlobalSessionId();
		if (devPortal) {
			HostServices.grant(1L, "pc_devportal_main", "47150e89000000ac");
		}
	}

	public static FormView open(String formId) {
		return HostForms.open(formId, Map.of("session", session));
	}

	/** VS Code answers the page through VsCodeNotice.sendVsCode. */
	public static CustomApiResult<String> reply(FormView view, String action, Map<String, Object> propValue) {
		Map<String, Object> content = new HashMap<>();
		content.put("pageId", view.getPageId());
		content.put("action", action);
		content.put("propValue", propValue);
		return new VsCodeNotice().sendVsCode(SerializationUtils.toJsonString(content));
	}

	/** The messages pushed to VS Code's root page of the session, oldest first. */
	public static List<PushContent> pushed() {
		List<PushContent> list = new ArrayList<>();
		for (PushMessagePublisher.Sent sent : PushMessagePublisher.getSent()) {
			if (sent.getSocketIds().contains("root-vscode-" + session)) {
				list.add((PushContent) sent.getMessage().getContent());
			}
		}
		return list;
	}

	public static PushContent lastPushed() {
		List<PushContent> list = pushed();
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** The labels from the app node down to the shown node. */
	public static String shownPath(TreeView tree, String id) {
		TreeNode node = tree.getNode(id);
		String path = node.getText();
		while (!"app".equals(node.getData())) {
			node = tree.getNode(node.getParentid());
			path = node.getText() + "/" + path;
		}
		return path;
	}
}
