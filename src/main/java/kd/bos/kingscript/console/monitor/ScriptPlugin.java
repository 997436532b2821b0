/*
 * Reads script definitions from the ide_pluginscript entity into serializable value objects. Both
 * loaders keep only rows whose enginetype is 1 and select the same property list. loadAllScript
 * returns every matching script, and loadScript returns at most the one whose classname equals the
 * given path. convertFromDynamicObject does the field copy for both, and KingScriptExecDBReport
 * uses loadScript to map a reported script path to its script id.
 */
package kd.bos.kingscript.console.monitor;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ScriptPlugin implements Serializable {

    private static final String ENTITY_NAME = "ide_pluginscript";

    private String scriptId;

    private String scriptName;

    private String scriptNumber;

    private String scriptModule;

    private String scriptPath;

    private String scripttype;

    private String bizunitId;

    private String bizappId;

    public static List<ScriptPlugin> loadAllScript() {
        QFilter[] qFilters = new QFilter("enginetype", "=", "1").toArray();
        String selectProperties = "id, txt_scriptname, txt_scriptnumber, scriptmodule, classname, bizunitid, bizappid, cbox_script_type, enginetype";
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper
            .loadFromCache(ENTITY_NAME, selectProperties, qFilters);
        // Each map value is converted and unwrapped. convertFromDynamicObject returns empty only
        // for null, so the filter drops nothing but null values.
        return pluginscripts.values().stream()
            .map(ScriptPlugin::convertFromDynamicObject).filter(Optional::isPresent).map(Optional::get)
            .collect(Collectors.toList());
    }

    public static Optional<ScriptPlugin> loadScript(String scriptPath) {
        // The path must equal classname exactly and is combined with the enginetype filter, so the
        // same path stored under another engine type gives Optional.empty.
        QFilter[] qFilters = new QFilter("enginetype", "=", "1").and(new QFilter("classname", "=", scriptPath)).toArray();
        // Keep this list in step with the one in loadAllScript and with every property read in
        // convertFromDynamicObject.
        String selectProperties = "id, txt_scriptname, txt_scriptnumber, scriptmodule, classname, bizunitid, bizappid, cbox_script_type, enginetype";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, selectProperties, qFilters);
        return convertFromDynamicObject(dynamicObject);
    }

    public static Optional<ScriptPlugin> convertFromDynamicObject(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return Optional.empty();
        } else {
            ScriptPlugin plugin = new ScriptPlugin();
            // The primary key becomes a string through toString whatever its stored type, and
            // ScriptMonitorManager stores this string in script_basedata.
            plugin.scriptId = dynamicObject.getPkValue().toString();
            plugin.scriptName = dynamicObject.getString("txt_scriptname");
            plugin.scriptNumber = dynamicObject.getString("txt_scriptnumber");
            plugin.scriptModule = dynamicObject.getString("scriptmodule");
            plugin.scriptPath = dynamicObject.getString("classname");
            plugin.scripttype = dynamicObject.getString("cbox_script_type");
            plugin.bizappId = dynamicObject.getString("bizappid");
            plugin.bizunitId = dynamicObject.getString("bizunitid");
            return Optional.of(plugin);
        }
    }

    public String getScriptName() {
        return scriptName;
    }

    public String getScriptNumber() {
        return scriptNumber;
    }

    public String getScriptModule() {
        return scriptModule;
    }

    public String getBizunitId() {
        return bizunitId;
    }

    public String getBizappId() {
        return bizappId;
    }

    public String getScriptId(){
        return scriptId;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public String getScripttype() {
        return scripttype;
    }
}
