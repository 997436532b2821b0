/* Stand-in for the host platform's web socket registry: the open socket ids of a session, registered by the host. */
package kd.bos.pushservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.session.SessionDAOFactory;

public class WebSocketIdReader {
	private static final Map<String, CopyOnWriteArrayList<String>> SOCKETS = new ConcurrentHashMap<>();

	/** The socket ids open for that session, if the session belongs to that account (a session without an account matches any). */
	public static List<String> getWebSocketIds(String accountId, String sessionId) {
		String sessionAccount = SessionDAOFactory.getSessionDAO(sessionId).getAttribute("accountId");
		if (sessionAccount != null && !sessionAccount.equals(accountId)) {
			return new ArrayList<>();
		}
		List<String> ids = SOCKETS.get(sessionId);
		return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
	}

	/** Host side: a socket of that session opened. */
	public static void register(String sessionId, String socketId) {
		SOCKETS.computeIfAbsent(sessionId, k -> new CopyOnWriteArrayList<>()).addIfAbsent(socketId);
	}

	/** Host side: a socket closed. */
	public static void unregister(String socketId) {
		for (List<String> ids : SOCKETS.values()) {
			ids.remove(socketId);
		}
	}
}
