/*
 * Bill plugin for the script monitor form. After a record loads, it turns "script_basedata" into a
 * ScriptPlugin and fills two entries. It fills one "entry_script_control" row from the level
 * control cached for the script path. It then fills "entry_relate_entity" with the forms linked to
 * the script, labelled as base data, bill or dynamic form by their entity type. The data-changed
 * flag is reset after filling, so these rows do not count as edits. The "viewscript" item opens
 * the script in a view-only editor in a new window, provided running KingScript is enabled.
 */
package kd.bos.kingscript.console.plugin;

import java.util.EventObject;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.kingscript.console.control.LevelControl;
import kd.bos.kingscript.console.control.cache.ScriptPathSecurityCache;
import kd.bos.kingscript.console.control.level.LevelControlEnum;
import kd.bos.kingscript.console.monitor.ScriptPlugin;
import kd.bos.servicehelper.util.QueryPluginUtil;

/**
 * KingScript插件监控
 */
public class KingScriptMonitorEdit extends AbstractBillPlugIn {

    /**
     * When the base data cannot be converted, both entries are left empty.
     */
    public void afterLoadData(EventObject e) {
        DynamicObject scriptPluginObj = (DynamicObject) this.getModel().getValue("script_basedata");
        Optional<ScriptPlugin> scriptPlugin = ScriptPlugin.convertFromDynamicObject(scriptPluginObj);
        if (scriptPlugin.isPresent()) {
            /**
             *  脚本配置
             */
            LevelControl levelControl = ScriptPathSecurityCache.getTimeoutControl(scriptPlugin.get().getScriptPath());
            if (levelControl != null) {
                // 生效模块，仅模块级控制生效
                if (!levelControl.getControlLevel().equals(LevelControlEnum.MODULE.getLevel())) {
                    this.getView().setVisible(false, "control_module");
                }

                // Exactly one control row is created, and its values are written at index 0.
                this.getModel().batchCreateNewEntryRow("entry_script_control", 1);
                this.getModel().setValue("control_name", levelControl.getControlName(), 0);
                this.getModel().setValue("control_level", levelControl.getControlLevel(), 0);
                this.getModel().setValue("control_module", levelControl.getModule(), 0);
                this.getModel().setValue("limit_runtime", levelControl.getLimitRuntime(), 0);

                // Clears the changed flag so these display-only values do not count as unsaved
                // edits.
                this.getModel().setDataChanged(false);
            }

            /**
             *  关联BO对象
             */
            Set<String> entityNumbers = new QueryPluginUtil().queryScriptPluginLinkForms(scriptPlugin.get().getScriptPath(), scriptPlugin.get().getScripttype());
            // A null or empty result leaves the related-entity entry untouched.
            if (entityNumbers != null && entityNumbers.size() > 0) {
                this.getModel().batchCreateNewEntryRow("entry_relate_entity", entityNumbers.size());
                int row = 0;
                for (String entityNumber : entityNumbers) {
                    // BasedataEntityType is tested before BillEntityType. Any other type,
                    // including a null result, is labelled as a dynamic form.
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    String entityType;
                    if (dataEntityType instanceof BasedataEntityType) {
                        entityType = ResManager.loadKDString("基础资料", "BizPageNewGuidePlugin_7", "bos-devportal-plugin");
                    } else if ((dataEntityType instanceof BillEntityType)) {
                        entityType = ResManager.loadKDString("单据类型", "BizAppDeployTreePlugin_18", "bos-devportal-plugin");
                    } else {
                        entityType = ResManager.loadKDString("动态表单", "BizAppMenuPlugin_7", "bos-devportal-plugin");
                    }
                    // Rows are filled in the iteration order of the returned set, with the row
                    // index counting up from 0.
                    this.getModel().setValue("relate_entitynumber", entityNumber, row);
                    this.getModel().setValue("relate_entitytype", entityType, row);
                    this.getModel().setDataChanged(false);
                    row++;
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("viewscript".equals(evt.getItemKey())) {
            // When running KingScript is disabled, a tip is shown and no editor is opened.
            if (!Plugin.enableRunKingScript()) {
                this.getView().showTipNotification(ResManager.loadKDString("脚本开发平台未启用，暂不支持编辑。", "PluginsPlugin_11", "bos-designer-plugin"));
                return;
            }

            DynamicObject scriptPluginObj = (DynamicObject) this.getModel().getValue("script_basedata");
            Optional<ScriptPlugin> scriptPlugin = ScriptPlugin.convertFromDynamicObject(scriptPluginObj);
            if (scriptPlugin.isPresent()) {
                FormShowParameter param = new FormShowParameter();
                param.setFormId("ide_register_ts_plugin");
                // The editor receives the script id and the "isOnlyViewEditor" flag, and opens in
                // VIEW status.
                param.setCustomParam("bizscriptid", scriptPlugin.get().getScriptId());
                param.setCustomParam("isOnlyViewEditor", "true");
                param.getOpenStyle().setShowType(ShowType.NewWindow);
                param.setStatus(OperationStatus.VIEW);
                this.getView().showForm(param);
            }
        }
    }
}
