/*
 * Keeps one layered script-control table per account in a local memory cache and resolves a single
 * control for a script against it. getConfig builds a chain for the script and asks
 * getConfigByAccount for the account's table. On a miss that table is filled by reading every
 * control record, grouping the records by level code and passing them to the shared chain from
 * ConfigAssemble.create(). Loading and clearing for one account run under the same per-account
 * lock object, so a clear waits for any load in progress.
 */
package kd.bos.kingscript.console.control.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kingscript.console.RequestContextChanged;
import kd.bos.kingscript.console.control.LevelControl;
import kd.bos.kingscript.console.control.level.ConfigAssemble;
import kd.bos.kingscript.console.control.level.LevelConfig;
import kd.bos.kingscript.console.control.level.LevelControlEnum;
import kd.bos.kingscript.console.control.level.LevelWrapper;
import kd.bos.kingscript.console.monitor.ScriptPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * CacheTimeoutConfig 超时配置服务类
 */
class CacheTimeoutConfigService {
    // 缓存中按租户ID存储脚本分层控制
    private static final LocalMemoryCache configCache;
    /**
     * Chain built without a script, used only to fill tables through buildAllConfig, since its
     * innermost level has no plugin to resolve against.
     */
    private static LevelWrapper scriptConfigStore;
    // 使用租户ID对象来进行锁
    private static Map<String, Object> accountLockMap;

    static {
        CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
        // 604,800,000, seven days in milliseconds; the product still fits in an int.
        cacheConfigInfo.setTimeout(60 * 60 * 24 * 7 * 1000);
        cacheConfigInfo.setTimeToLive(true);
        cacheConfigInfo.setMaxItemSize(100000);
        configCache = CacheFactory.getCommonCacheFactory().
                $getOrCreateLocalMemoryCache("KingScript", CacheTimeoutConfigService.class.getSimpleName(),
                        cacheConfigInfo);
        scriptConfigStore = ConfigAssemble.create();
        accountLockMap = new ConcurrentHashMap<>();
    }

    /**
     * 获取脚本相关配置
     */
    static LevelControl getConfig(ScriptPlugin scriptPlugin) {
        String accountId = RequestContext.get().getAccountId();
        LevelConfig levelConfig = ConfigAssemble.create(scriptPlugin);
        Map<LevelControlEnum, Map<String, List<LevelControl>>> allConfig = getConfigByAccount(accountId);
        return levelConfig.getConfig(allConfig);
    }

    static Map<LevelControlEnum, Map<String, List<LevelControl>>> getConfigByAccount(String accountId) {
        // computeIfAbsent on the concurrent map gives every caller the same lock object for an
        // account, so loads for one account run one at a time while other accounts proceed.
        Object lock = accountLockMap.computeIfAbsent(accountId, k -> new Object());
        synchronized (lock) {
            Map<LevelControlEnum, Map<String, List<LevelControl>>> scriptControlConfigs =
                    (Map<LevelControlEnum, Map<String, List<LevelControl>>>) configCache.get(accountId);
            // Check and load happen inside the lock, so concurrent first callers for one account
            // query the database once; callers share the cached table instance.
            if (scriptControlConfigs == null) {
                scriptControlConfigs = loadByAccount(accountId);
                configCache.put(accountId, scriptControlConfigs);
            }
            return scriptControlConfigs;
        }
    }

    static void clearConfig(String accountId) {
        // Same lock as loading, so removal cannot fall between a load's miss and its put.
        Object lock = accountLockMap.computeIfAbsent(accountId, k -> new Object());
        synchronized (lock) {
            configCache.remove(accountId);
        }
    }

    /**
     * 加载指定租户的脚本分层控制配置
     */
    private static Map<LevelControlEnum, Map<String, List<LevelControl>>> loadByAccount(String accountId) {
        Map<LevelControlEnum, Map<String, List<LevelControl>>> allControlScript = new HashMap<>(4);
        List<LevelControl> dbScriptLevelControls;
        // 如果是查询当前租户直接查询
        if (RequestContext.get() != null && accountId.equals(RequestContext.get().getAccountId())) {
            dbScriptLevelControls = loadFromDB();
        } else {
            try (RequestContextChanged ignored = RequestContextChanged.newInstance(accountId)) {
                dbScriptLevelControls = loadFromDB();
            }
        }
        Map<LevelControlEnum, List<LevelControl>> scriptLevelControlsMap =
                groupByControlLevel(dbScriptLevelControls);
        scriptConfigStore.buildAllConfig(scriptLevelControlsMap, allControlScript);
        return allControlScript;
    }

    private static List<LevelControl> loadFromDB() {
        String select = "id, billno, control_name, control_level, limit_runtime, module, modifytime, entry_script" +
                ".script_basedata";
        // A null filter loads every record of the entity; the concatenated select ends with the
        // field path entry_script.script_basedata.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(LevelControl.ENTITY_NAME, select,
                null);
        List<LevelControl> scriptLevelControls;
        // Null or empty results become an empty list, so only the global level's built-in entry
        // ends up in the table.
        if (dynamicObjects == null || dynamicObjects.length <= 0) {
            scriptLevelControls = new ArrayList<>(1);
        } else {
            scriptLevelControls = Arrays.stream(dynamicObjects)
                    .map(LevelControl::convertFromDynamicObject)
                    .collect(Collectors.toList());
        }
        return scriptLevelControls;
    }

    private static Map<LevelControlEnum, List<LevelControl>> groupByControlLevel(Collection<LevelControl> scriptLevelControls) {
        return scriptLevelControls
                .stream()
                .collect(Collectors.groupingBy(s -> LevelControlEnum.convert(s.getControlLevel())));
    }
}
