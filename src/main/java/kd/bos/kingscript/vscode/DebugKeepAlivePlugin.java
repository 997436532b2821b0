/*
 * Keeps a debug link alive by pushing messages to the web socket named in the identifytype
 * parameter and by polling itself through client callbacks. On creation it records the current
 * global session on the session derived from that parameter and sends v=-1. Each keepalive
 * callback then sends a counter that is incremented and kept in the txtvalue field. When the
 * socket is gone, the field is set to DEBUG_IS_END, and during a callback the view also closes.
 */
package kd.bos.kingscript.vscode;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.pushservice.WebSocketIdReader;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

public class DebugKeepAlivePlugin extends AbstractFormPlugin {
	public static final String DEBUG_IS_END = "debug is end";
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		 String identifytype = (String)getView().getFormShowParameter().getCustomParam("identifytype");
		 if (identifytype != null) {
			 // Drops the first four and the last five characters, so a value of length 20 yields
			 // the characters at indexes 4 to 14.
			 String sessionId = identifytype.substring(4, identifytype.length()-5);
			 SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
			 sessionDAO.setAttribute("pcSessionId", RequestContext.get().getGlobalSessionId());
			 
			 Map<String, String> map = new HashMap<>(16);
			 map.put("method","debugSetPCSession");
			 map.put("v", "-1");
			 if(sendMsg(map)) {
				 getView().addClientCallBack("keepalive", 1000);
			 } else {
				 getModel().setValue("txtvalue", DEBUG_IS_END);
			 }
		 } else {
			 getModel().setValue("txtvalue", DEBUG_IS_END);
		 }
	}

	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		String value = (String)getModel().getValue("txtvalue");
		// The counter restarts at 1 when the field is blank or holds DEBUG_IS_END; otherwise "3"
		// becomes 4.
		long v = 1;
		if(StringUtils.isNotBlank(value) && !DEBUG_IS_END.equals(value)) {
			v = Long.parseLong(value);
			v += 1;
		}
		Map<String, String> map = new HashMap<>(16);
		map.put("method","debugSetPCSession");
		StringBuilder sb =new StringBuilder();
        sb.append(RequestContext.get().getUserName());
		map.put("v", String.valueOf(v));
		if(sendMsg(map)) {
			getModel().setValue("txtvalue", v);
			if(((FormDataModel) getModel()).getMainEntityType().findProperty("userinfo")!=null) {
				getModel().setValue("userinfo", sb.toString());
			}
			// Each callback schedules only the next one, so re-registering here is what keeps the
			// loop going.
			getView().addClientCallBack("keepalive", 1000);
		} else {
			getModel().setValue("txtvalue", DEBUG_IS_END);
			getView().close();
		}
	}
	
	private boolean sendMsg(Map<String, String> msg) {
		 String identifytype = (String)getView().getFormShowParameter().getCustomParam("identifytype");
		 if (identifytype != null) {
			 String sessionId = identifytype.substring(4, identifytype.length()-5);
			 // The push goes out only if this exact socket id is still registered for the account
			 // and session; otherwise false ends the loop.
			 List<String> socketIds = WebSocketIdReader.getWebSocketIds(RequestContext.get().getAccountId(), sessionId);
			 if(socketIds==null || socketIds.isEmpty()) {
				 return false;
			 }
			 if(!socketIds.contains(identifytype)) {
				 return false;
			 }
			 PushMessage message = new PushMessage(PushMessageRange.RootPage, identifytype, msg);
			 List<String> list =new ArrayList<>(1);
			 list.add(identifytype);
			 PushMessagePublisher.sendPushMessage(list, message);
		 }
		 return true;
	}
}
