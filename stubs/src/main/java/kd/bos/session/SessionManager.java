/* Stand-in for the host platform's session manager: builds session info from session attributes. */
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {

	/** The info of a session's attributes, or null when the map holds none. */
	public static SessionInfo getSessionInfo(Map<String, String> attributes) {
		if (attributes == null || attributes.isEmpty()) {
			return null;
		}
		return new SessionInfo(new HashMap<>(attributes));
	}
}
