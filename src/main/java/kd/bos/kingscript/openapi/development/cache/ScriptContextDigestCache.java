/*
 * Implements ScriptCache as a read-through cache over one distributed sessionless cache region. A
 * miss calls the supplied loader and stores its result for two hours, and the clear methods remove
 * one type or one key.
 */
package kd.bos.kingscript.openapi.development.cache;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ScriptContextDigestCache implements ScriptCache{
    /**
     * The field is static, so every instance shares this region; per-type maps and single values
     * both live in it.
     */
    private static DistributeSessionlessCache cache4ScriptContextDigest = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("kingscript-context-md5");


    /**
     * An empty loader result is returned but not stored, so the next call for that type loads
     * again.
     */
    @Override
    public Map<String, String> getType(String type, Function<String, Map<String, String>> loadSource) {
        Map<String, String> contextDigestAll = cache4ScriptContextDigest.getAll(type);
        if (MapUtils.isEmpty(contextDigestAll)) {
            // 无缓存，从数据源加载
            contextDigestAll = loadSource.apply(type);
            // 写入缓存
            if (MapUtils.isNotEmpty(contextDigestAll)) {
                cache4ScriptContextDigest.put(type, contextDigestAll, 2, TimeUnit.HOURS);
            }
        }

        return contextDigestAll;
    }

    /**
     * Unlike getType, the loaded value is stored whatever it is. A blank cached value counts as a
     * miss, so it triggers a reload on the next call.
     */
    @Override
    public String getValue(String contextName, Function<String, String> loadSource) {
        String contextDigest = (String)cache4ScriptContextDigest.get(contextName);
        if (StringUtils.isBlank(contextDigest)) {
            // 无缓存，从数据源加载
            contextDigest = loadSource.apply(contextName);
            // 写入缓存
            cache4ScriptContextDigest.put(contextName, contextDigest, 2, TimeUnit.HOURS);
        }

        return contextDigest;
    }




    @Override
    public void clearType(String type) {
        cache4ScriptContextDigest.removeType(type);
    }

    @Override
    public void clear(String contextName) {
        cache4ScriptContextDigest.remove(contextName);
    }


}
