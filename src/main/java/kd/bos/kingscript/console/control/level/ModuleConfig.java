/*
 * Module level: records are keyed by their module and looked up by the module of the script being
 * resolved.
 */
package kd.bos.kingscript.console.control.level;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.kingscript.console.control.LevelControl;

public class ModuleConfig extends BaseConfig {

    public ModuleConfig(LevelConfig config) {
        super(config);
    }

    @Override
    public LevelControlEnum getControlLevel() {
        return LevelControlEnum.MODULE;
    }

    @Override
    public Map<String, List<LevelControl>> wrap(List<LevelControl> originData) {
        return originData.stream()
                .collect(Collectors.groupingBy(LevelControl::getModule));
    }

    @Override
    public List<LevelControl> unwrap(Map<String, List<LevelControl>> cacheData) {
        return cacheData.get(getKingScriptPlugin().getScriptModule());
    }
}
