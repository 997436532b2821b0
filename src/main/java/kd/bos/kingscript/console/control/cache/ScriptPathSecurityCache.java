/*
 * Answers, per account and script path, which layered control limits a script, caching each answer
 * in a per-account map kept in a local memory cache. On a miss, getTimeoutControl loads the script
 * plugin and resolves it through CacheTimeoutConfigService, storing the result under both the raw
 * and the formatted path. clearTimeoutControl drops the account's path map and its level table
 * together. preheat fills the level table of every account in the environment ahead of use.
 */
package kd.bos.kingscript.console.control.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.kingscript.console.control.LevelControl;
import kd.bos.kingscript.console.monitor.ScriptPlugin;
import kd.sdk.kingscript.lib.ScriptPathFormat;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.timeout.service.TimeoutConfig;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 脚本超时控制-缓存类
 */
public class ScriptPathSecurityCache implements TimeoutConfig {
    private static final Logger logger = Logs.getLogger();
    // 缓存中按租户ID存储脚本执行路径访问控制
    private static final LocalMemoryCache scriptPathControlCache;
    /**
     * One lock for all accounts, guarding creation of path maps, path loads and clearing.
     */
    private static Object lock;

    static {
        CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
        cacheConfigInfo.setTimeout(60 * 60 * 24 * 7 * 1000);
        cacheConfigInfo.setTimeToLive(true);
        cacheConfigInfo.setMaxItemSize(100000);
        scriptPathControlCache = CacheFactory.getCommonCacheFactory().
                $getOrCreateLocalMemoryCache("KingScript", ScriptPathSecurityCache.class.getSimpleName(), cacheConfigInfo);
        lock = new Object();
    }

    @Override
    public void preheat() {
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        for (Account account : accounts) {
            // A failure for one account is logged and the loop moves on to the next account.
            try {
                CacheTimeoutConfigService.getConfigByAccount(account.getAccountId());
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * 加载指定脚本路径的超时限制
     */
    public static LevelControl getTimeoutControl(String scriptPath) {
        RequestContext requestContext = RequestContext.get();
        // Without a request context there is no account to look in, so no control is returned.
        if (requestContext == null) return null;

        // 从缓存中加载脚本超时配置
        String accountId = requestContext.getAccountId();
        // Each account holds its own map from script path to resolved control. The map is made and
        // fetched under the lock that clearing takes, and it is synchronized for concurrent use.
        Map<String, LevelControl> scriptControlCache;
        synchronized (lock) {
            if (!scriptPathControlCache.contains(accountId)) {
                scriptPathControlCache.put(accountId, Collections.synchronizedMap(new HashMap<>(128)));
            }
            scriptControlCache = (Map<String, LevelControl>) scriptPathControlCache.get(accountId);
        }

        LevelControl control = scriptControlCache.get(scriptPath);
        if (control == null) {
            // Loading holds this global lock and then takes the per-account lock inside
            // CacheTimeoutConfigService, the same order clearTimeoutControl uses.
            synchronized (lock) {
                if (control == null) {
                    control = loadTimeoutControl(scriptPath);
                    scriptControlCache.put(scriptPath, control);
                    String formattedPath = ScriptPathFormat.format(scriptPath);
                    // putIfAbsent keeps any control already stored for the formatted path, so
                    // another raw spelling that formats the same way does not replace it.
                    scriptControlCache.putIfAbsent(formattedPath, control);
                }
            }
        }
        return control;
    }

    public static void clearTimeoutControl(String accountId) {
        synchronized (lock) {
            // A blank id means the current request's account.
            if (StringUtils.isBlank(accountId)) {
                accountId = RequestContext.get().getAccountId();
            }
            scriptPathControlCache.remove(accountId);
            // Both caches are dropped under the global lock, so the next lookup rebuilds the level
            // table and the path map.
            CacheTimeoutConfigService.clearConfig(accountId);
        }
    }


    private static LevelControl loadTimeoutControl(String scriptPath) {
        Optional<ScriptPlugin> kingScriptPlugin = ScriptPlugin.loadScript(scriptPath);
        // An empty Optional, when no plugin loads for the path, gives null.
        return kingScriptPlugin.map(CacheTimeoutConfigService::getConfig).orElse(null);
    }

}
