/*
 * Delivers KingScript debugger messages to WebSocket clients. Debug ids starting with "vscode"
 * carry a push identity after their first seven characters. pushMessage reads debugId from the
 * JSON message and publishes the unchanged message to that identity. isConnectionAlive checks that
 * identity against the socket ids registered for a session id cut from it. Ids without the prefix
 * are reported alive, but their messages are logged and not pushed.
 */
package kd.bos.kingscript.openapi.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.pushservice.WebSocketIdReader;
import kd.sdk.kingscript.debug.client.messagepusher.WsMessagePusher;

import org.apache.commons.lang.StringUtils;

/**
 * 将调试消息推送到websocket消息队列，最终给前台发送相应的数据.
 *
 */
public class VSCodePushMessageHandle implements WsMessagePusher {

  Log logger = LogFactory.getLog(VSCodePushMessageHandle.class);

  /**
   * 判断出debugId是否连接存在
   *
   * @param debugId 唯一标识字符串 包含了websocket id
   * @return boolean
   */
  @Override
  public boolean isConnectionAlive(String debugId) {
    // Ids without the prefix skip the socket lookup entirely.
    if (!debugId.startsWith("vscode")) {
      return true;
    }
    String identifytype = debugId.substring(7);
    // 去除identifytype的前4位和后5位得到sessionId
    String sessionId = identifytype.substring(4, identifytype.length() - 5);
    // For a 30-character debugId, identifytype has 23 characters and the session id 14.
    List<String> socketIds =
        WebSocketIdReader.getWebSocketIds(RequestContext.get().getAccountId(), sessionId);
    // 如果socketIds存在，则说明这个调试消息队列可用，否则就是socket连接出现了断开
    if (socketIds == null || socketIds.isEmpty()) {
      return false;
    }

    // Alive only when this exact identity is among the session's socket ids.
    return socketIds.contains(identifytype);
  }

  @Override
  public void pushMessage(String s) {
    logger.debug(String.format("ScriptPushMessageHandle收到消息：%s", s));
    // Null or blank messages are ignored before any JSON parsing.
    if (StringUtils.isBlank(s)) {
      return;
    }

    // 获取debugId
    final Map<String, Object> msg = SerializationUtils.fromJsonString(s, Map.class);
    String debugId = (String) msg.get("debugId");
    // 判断是否是vscode的消息
    if (!debugId.startsWith("vscode")) {
      logger.error("VSCodePushMessageHandle.pushMessage error, debugId: " + debugId);
      return;
    }

    // 去掉debugId的前缀得到推送标识
    String identifytype = debugId.substring(7);
    // The publisher takes a list of targets; here it holds only this one identity.
    List<String> list = new ArrayList<>(1);
    list.add(identifytype);
    PushMessage message = new PushMessage(PushMessageRange.RootPage, identifytype, s);
    PushMessagePublisher.sendPushMessage(list, message);
  }
}
