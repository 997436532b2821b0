/* Stand-in for the host platform's session store: sessions as attribute maps by session id, in memory. */
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class SessionDAOFactory {
	private static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();

	/** The session of that id (an unknown id gets a new empty session). */
	public static SessionDAO getSessionDAO(String sessionId) {
		return new SessionDAO(SESSIONS.computeIfAbsent(String.valueOf(sessionId), k -> new ConcurrentHashMap<>()));
	}

	/** The session of the bound request context. */
	public static SessionDAO get() {
		RequestContext ctx = RequestContext.get();
		return getSessionDAO(ctx == null ? null : ctx.getGlobalSessionId());
	}
}
