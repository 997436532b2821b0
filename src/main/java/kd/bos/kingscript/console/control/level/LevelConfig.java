/*
 * One level of a layered control chain: it fills its part of the per-account table and resolves a
 * control for a script from that table.
 */
package kd.bos.kingscript.console.control.level;

import java.util.List;
import java.util.Map;

import kd.bos.kingscript.console.control.LevelControl;
import kd.bos.kingscript.console.monitor.ScriptPlugin;

public interface LevelConfig {
    // 获得层级信息
    LevelControlEnum getControlLevel();
    // 构建该层级的加载策略
    void buildAllConfig(Map<LevelControlEnum, List<LevelControl>> originData,
                        Map<LevelControlEnum, Map<String, List<LevelControl>>> cacheData);
    // 获取脚本的分层控制
    LevelControl getConfig(Map<LevelControlEnum, Map<String, List<LevelControl>>> cacheData);

    ScriptPlugin getKingScriptPlugin();
}
