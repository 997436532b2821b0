/* Stand-in for the host platform's page cache: string values per page id, shared by every PageCache of that page. */
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
	private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
	private final String pageId;

	public PageCache(String pageId) {
		this.pageId = pageId;
	}

	private Map<String, String> values() {
		return PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
	}

	@Override
	public String get(String key) {
		Map<String, String> values = PAGES.get(pageId);
		return values == null ? null : values.get(key);
	}

	/** A null value removes the key. */
	@Override
	public void put(String key, String value) {
		if (value == null) {
			remove(key);
		} else {
			values().put(key, value);
		}
	}

	@Override
	public void remove(String key) {
		Map<String, String> values = PAGES.get(pageId);
		if (values != null) {
			values.remove(key);
		}
	}

	/** Host side: drops the whole cache of the page (the page closed). */
	public void clear() {
		PAGES.remove(pageId);
	}
}
