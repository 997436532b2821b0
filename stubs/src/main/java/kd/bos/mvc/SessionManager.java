/* Stand-in for the host platform's page registry: the open views, found again by page id. */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
	private static final SessionManager CURRENT = new SessionManager();
	private final Map<String, IFormView> views = new ConcurrentHashMap<>();

	public static SessionManager getCurrent() {
		return CURRENT;
	}

	/** The open view of that page id, or null. */
	public IFormView getView(String pageId) {
		return pageId == null ? null : views.get(pageId);
	}

	/** The open view of that page id without running its plugins (the same view here), or null. */
	public IFormView getViewNoPlugin(String pageId) {
		return getView(pageId);
	}

	/** Host side: registers an opened view. */
	public void put(IFormView view) {
		views.put(view.getPageId(), view);
	}

	/** Host side: forgets a closed view. */
	public void remove(String pageId) {
		views.remove(pageId);
	}
}
