/* Host-side facade of the stand-in host's sessions: sign a user in (session + bound request context) and open/close web sockets. */
package kd.bos.host;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.pushservice.WebSocketIdReader;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

public class HostSessions {

	/**
	 * Creates a session for the user (account "host.accountId", default "1001"; tenant "host.tenantId", default
	 * "tenant1"; org "host.orgId", default "100000"), binds a new request context for it to this thread and returns it.
	 */
	public static RequestContext signIn(String userId, String userName) {
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		SessionDAO session = SessionDAOFactory.getSessionDAO(sessionId);
		session.setAttribute("globalSessionId", sessionId);
		session.setAttribute("tenantId", System.getProperty("host.tenantId", "tenant1"));
		session.setAttribute("accountId", System.getProperty("host.accountId", "1001"));
		session.setAttribute("orgId", System.getProperty("host.orgId", "100000"));
		session.setAttribute("language", Lang.defaultLang().name());
		session.setAttribute("userId", userId);
		session.setAttribute("uid", userId);
		session.setAttribute("userName", userName);
		session.setAttribute("userType", "1");
		session.setAttribute("loginTime", String.valueOf(System.currentTimeMillis()));

		RequestContext ctx = RequestContext.create();
		ctx.setRequestId(UUID.randomUUID().toString());
		ctx.setTraceId(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
		ctx.setGlobalSessionId(sessionId);
		ctx.setLocalSessionId(sessionId);
		ctx.setTenantId(session.getAttribute("tenantId"));
		ctx.setTenantCode(session.getAttribute("tenantId"));
		ctx.setAccountId(session.getAttribute("accountId"));
		ctx.setOrgId(Long.parseLong(session.getAttribute("orgId")));
		ctx.setLang(Lang.defaultLang());
		ctx.setUserId(userId);
		ctx.setUid(userId);
		ctx.setUserName(userName);
		ctx.setUserType("1");
		ctx.setLoginTime(session.getAttribute("loginTime"));
		return ctx;
	}

	/** A web socket of that session opened. */
	public static void registerSocket(String sessionId, String socketId) {
		WebSocketIdReader.register(sessionId, socketId);
	}

	/** A web socket closed. */
	public static void unregisterSocket(String socketId) {
		WebSocketIdReader.unregister(socketId);
	}
}
