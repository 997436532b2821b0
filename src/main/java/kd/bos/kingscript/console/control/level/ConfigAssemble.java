/*
 * Builds the four-level chain with global outermost and script file innermost, so getConfig checks
 * script, module, tenant, then global.
 */
package kd.bos.kingscript.console.control.level;

import kd.bos.kingscript.console.monitor.ScriptPlugin;

public class ConfigAssemble {

    public static LevelConfig create(ScriptPlugin scriptPlugin) {
        FileLevelConfig fileScriptConfig = new FileLevelConfig(scriptPlugin);
        ModuleConfig moduleConfig = new ModuleConfig(fileScriptConfig);
        TenantConfig tenantConfigDecorator = new TenantConfig(moduleConfig);
        return new GlobalConfig(tenantConfigDecorator);
    }

    /**
     * Without a plugin the chain can build tables but cannot resolve the script or module levels.
     */
    public static LevelWrapper create() {
        FileLevelConfig fileScriptConfig = new FileLevelConfig(null);
        ModuleConfig moduleConfig = new ModuleConfig(fileScriptConfig);
        TenantConfig tenantConfigDecorator = new TenantConfig(moduleConfig);
        return new GlobalConfig(tenantConfigDecorator);
    }
}
