/*
 * Message body exchanged with the VS Code page: an action name, the sending page id, a push class
 * used for routing and a property map of arguments. pushMessage sends the whole object as the
 * message content.
 */
package kd.bos.kingscript.vscode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.form.IFormView;
import kd.bos.pushservice.PushMessagePublisher;
import kd.sdk.annotation.SdkPublic;

/**
 * 推送到 VSCode 页面的消息内容
 *
 */
@SdkPublic
public class PushContent {
	private String action;
	private String pageId;
	private String pushClass;
	private Map<String, Object> propValue;
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public String getPageId() {
		return pageId;
	}
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
	public String getPushClass() {
		return pushClass;
	}
	public void setPushClass(String pushClass) {
		this.pushClass = pushClass;
	}
	
	public Map<String, Object> getPropValue() {
		return propValue;
	}
	public void setPropVaule(Map<String, Object> propValue) {
		this.propValue = propValue;
	}
	
	/**
	 * The target is the root page named "root-vscode-" plus the view's "session" custom parameter;
	 * session "s1" gives "root-vscode-s1", and a missing session gives "root-vscode-null".
	 */
	public void pushMessage(IFormView formView) {
		String session = (String) formView.getFormShowParameter().getCustomParam("session");
		List<String> list = new ArrayList<>(1);
		list.add("root-vscode-"+session);
		PushMessage message = new PushMessage(PushMessageRange.RootPage, "root-vscode-"+session, this);
		PushMessagePublisher.sendPushMessage(list, message);
	}


}
