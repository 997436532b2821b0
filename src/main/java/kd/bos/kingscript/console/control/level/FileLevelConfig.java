/*
 * The innermost, script-file level: it holds the plugin being resolved and has no inner level.
 */
package kd.bos.kingscript.console.control.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.kingscript.console.control.LevelControl;
import kd.bos.kingscript.console.control.LevelControlScript;
import kd.bos.kingscript.console.monitor.ScriptPlugin;

public class FileLevelConfig extends BaseConfig implements LevelWrapper {

    private ScriptPlugin scriptPlugin;

    public FileLevelConfig(ScriptPlugin scriptPlugin) {
        super(null);
        this.scriptPlugin = scriptPlugin;
    }

    @Override
    public LevelControlEnum getControlLevel() {
        return LevelControlEnum.SCRIPT;
    }

    @Override
    public Map<String, List<LevelControl>> wrap(List<LevelControl> originData) {
        Map<String, List<LevelControl>> scriptPathCacheDatas = new HashMap<>();
        // A control naming several scripts is filed under each script id, and a script named by
        // several controls collects all of them; controls A and B both naming script s give s →
        // [A, B].
        for (LevelControl control : originData) {
            for (LevelControlScript plugin : control.getScriptLevelControlScripts()) {
                List<LevelControl> cacheControls = scriptPathCacheDatas.computeIfAbsent(plugin.getScriptId(),
                        k -> new ArrayList<>());
                cacheControls.add(control);
            }
        }
        return scriptPathCacheDatas;
    }

    @Override
    public List<LevelControl> unwrap(Map<String, List<LevelControl>> cacheData) {
        // Needs a non-null plugin; returns null when no control names this script, letting outer
        // levels answer.
        return cacheData.get(getKingScriptPlugin().getScriptId());
    }

    @Override
    public ScriptPlugin getKingScriptPlugin() {
        return scriptPlugin;
    }
}
