/*
 * Callbacks a form implements to handle VS Code push messages; both default to doing nothing, the
 * second answering success "OK".
 */
package kd.bos.kingscript.vscode;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IvsCodeListener {
	default public void doAction(PushContent pushContent) {
	}
	
	/**
	 * 处理WebSocket 消息，并返回一个结果
	 * @param pushContent WebSocket消息
	 */
	default public CustomApiResult<String> doActionWithPage(PushContent pushContent) {
		return CustomApiResult.success("OK");
	}
	
}
