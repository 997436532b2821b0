/*
 * Binds dynamic plugins to a form inside the operation's transaction. The "selectrows" option
 * lists the picked row indices of each entity's "entryentity" collection. For each picked row, a
 * dynamic plugin record is saved for the row's plugin class, and the returned id is then saved as
 * a binding to the form named by "formid". Existing plugins of the current app ("curapp") are
 * looked up first, so their ids are carried into the save. Both save methods report failure by
 * setting the "bindresult" and "failmsg" option variables.
 */
package kd.bos.kingscript.vscode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mservice.result.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.dynplugin.DynPlugin;
import kd.bos.service.dynplugin.DynPluginBind;
import kd.bos.servicehelper.dynplugin.DynamicPluginServiceHelper;

public class BindOpPlugin extends AbstractOperationServicePlugIn {

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no entities there is nothing to bind.
        if (dataEntities.length == 0) {
            return;
        }
        handleBind(dataEntities);
    }

    private void handleBind(DynamicObject[] dataEntities) {
        String formId = getOption().getVariableValue("formid");
        String selectRowStr = getOption().getVariableValue("selectrows");//从子动态表中勾选的要绑定
        // Drops the first and last character, so a value shaped like "[0,2]" gives "0,2"; an empty
        // selection such as "[]" gives "" and the method returns.
        String selectSubStr = selectRowStr.substring(1, selectRowStr.length() - 1);
        if (StringUtils.isBlank(selectSubStr)) {
            return;
        }
        // Each element is parsed as a zero-based index into entryentity, so the entries must be
        // plain integers.
        String[] selectedRowIndex = selectSubStr.split(",");
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("entryentity");
            //已存在的插件
            String[] className = new String[selectedRowIndex.length];
            int index = 0;
            for (String row : selectedRowIndex) {
                DynamicObject dyn = dynamicObjects.get(Integer.parseInt(row));
                className[index] = dyn.getString("plugin");
                index++;
            }
            // Finds plugins already stored for the current app whose number matches a picked class
            // and whose event method is ALL.
            Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("bos_dynplugin", new QFilter[]{
                new QFilter("number", "in", className),
                new QFilter("eventmethod", "=", "ALL"),
                new QFilter("bizapp","=",getOption().getVariableValue("curapp"))
            });
            // Maps plugin number to id; if two records share a number, the later one read wins.
            Map<String,Long> classNameIdMap = new HashMap<>(result.values().size());
            for (DynamicObject plugin : result.values()) {
                classNameIdMap.put(plugin.getString("number"),plugin.getLong("id"));
            }
            for (String row : selectedRowIndex) {
                DynamicObject dyn = dynamicObjects.get(Integer.parseInt(row));//勾选的动态表行
                //将实例插件信息写入Api中的实例插件表
                long dynPluginId = saveDynPlugin(dyn,classNameIdMap);
                // An id of 0 means the plugin save failed and the error is already recorded, so no
                // binding is written for this row.
                if (dynPluginId == 0L) {
                    continue;
                }
                //将实例插件的绑定信息写入Api中的实例插件绑定表
                saveDynPluginBind(dynPluginId, dyn, formId);
            }
        }

    }

    private long saveDynPlugin(DynamicObject dynamicObject, Map<String, Long> classNameIdMap) {
        String className = dynamicObject.getString("plugin");

        DynPlugin dynPlugin = new DynPlugin();
        // With no match, no id is set and the record is saved without one.
        if (!classNameIdMap.isEmpty()) {
            Long dynPluginId = classNameIdMap.get(className);
            // A null or zero id counts as no existing plugin.
            if (dynPluginId != null && dynPluginId != 0) {
                dynPlugin.setFid(dynPluginId);
            }
        }
        dynPlugin.setEventmethod("ALL");
        dynPlugin.setBizapp(getOption().getVariableValue("curapp"));
        dynPlugin.setInterfacetype(dynamicObject.getString("plugintype"));
        dynPlugin.setCodeType("4");
        dynPlugin.setClient("1");
        dynPlugin.setClassName((String) dynamicObject.get("plugin"));
        ApiResult result = DynamicPluginServiceHelper.saveDynPlugin(dynPlugin);
        // On success, a Long in the result data is taken directly as the plugin id.
        if (result.isStatus()) {
            Object data = result.getData();
            if (data instanceof Long) {
                return (Long) data;
            }
        } else {
            // A failed save is reported like a failed bind, and the row is not bound.
            getOption().setVariableValue("bindresult", "false");
            getOption().setVariableValue("failmsg", result.getMessage());
            return 0L;
        }
        // If the save succeeded but returned no Long, the id is fetched by looking the plugin up
        // and taking the first entry.
        return (Long) DynamicPluginServiceHelper.loadDynPluginID(dynPlugin)
            .get(0);
    }

    private void saveDynPluginBind(long dynPluginId, DynamicObject dynamicObject, String formId) {
        DynPluginBind dynPluginBind = new DynPluginBind();
        dynPluginBind.setDynpluginId(dynPluginId);
        dynPluginBind.setFid(dynamicObject.getLong("dybindid"));
        dynPluginBind.setOperationkey(dynamicObject.getString("opcode"));
        String enable = dynamicObject.getString("enable");
        // Any value other than exactly "false", including null, enables the binding.
        dynPluginBind.setEnable("false".equals(enable) ? "0" : "1");//1 启用，0 禁用
        dynPluginBind.setObjecttype(formId);
        ApiResult result = DynamicPluginServiceHelper.saveDynPluginBind(dynPluginBind);
        // A failed binding does not stop the loop in handleBind, so the remaining rows are still
        // processed.
        if (!result.isStatus()) {
            getOption().setVariableValue("bindresult", "false");
            getOption().setVariableValue("failmsg", result.getMessage());
        }
    }
}
