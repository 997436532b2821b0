/* Stand-in for the host platform's cache factory: one in-memory cache per region/name, one temp file store. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();

	private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
	private final Map<String, DistributeSessionlessCache> sharedCaches = new ConcurrentHashMap<>();
	private final TempFileCache tempFileCache = new TempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
		return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(config));
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return sharedCaches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}
}
