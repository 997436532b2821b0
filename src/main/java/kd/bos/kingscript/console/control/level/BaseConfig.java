/*
 * Decorator base for one level of the chain: each instance wraps an inner LevelConfig, and
 * subclasses say which level they serve and how its records are keyed and looked up.
 */
package kd.bos.kingscript.console.control.level;

import java.util.List;
import java.util.Map;

import kd.bos.kingscript.console.control.LevelControl;
import kd.bos.kingscript.console.monitor.ScriptPlugin;

/**
 * 脚本加载超时时间策略
 */
public abstract class BaseConfig implements LevelConfig, LevelWrapper {

    protected LevelConfig config;

    public BaseConfig(LevelConfig config) {
        this.config = config;
    }

    @Override
    public void buildAllConfig(Map<LevelControlEnum, List<LevelControl>> originData,
                               Map<LevelControlEnum, Map<String, List<LevelControl>>> cacheData) {
        // The inner level builds first, so levels fill from the script outward.
        if (config != null) {
            config.buildAllConfig(originData, cacheData);
        }
        List<LevelControl> levelControls = originData.get(getControlLevel());
        if (levelControls == null || levelControls.isEmpty()) {
            return;
        }
        Map<String, List<LevelControl>> result = wrap(levelControls);
        cacheData.put(getControlLevel(), result);
    }

    @Override
    public LevelControl getConfig(Map<LevelControlEnum, Map<String, List<LevelControl>>> cacheData) {
        if (config != null) {
            // A control found at an inner, more specific level wins; this level is consulted only
            // when the inner levels return null.
            LevelControl scriptLevelControl = config.getConfig(cacheData);
            if (scriptLevelControl != null) {
                return scriptLevelControl;
            }
        }
        Map<String, List<LevelControl>> levelCacheData = cacheData.get(getControlLevel());
        if (levelCacheData == null || levelCacheData.isEmpty()) {
            return null;
        }
        List<LevelControl> configs = unwrap(levelCacheData);
        // Among this level's matches the smallest limit runtime wins.
        return getConfigByLimitRuntime(configs);
    }

    @Override
    public ScriptPlugin getKingScriptPlugin() {
        // Passes the call inward until FileLevelConfig, which overrides it and holds the plugin.
        return config.getKingScriptPlugin();
    }
}
