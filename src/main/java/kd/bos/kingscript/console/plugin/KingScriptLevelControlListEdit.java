/*
 * List plugin whose "sync" toolbar item calls ScriptPathSecurityCache.clearTimeoutControl with
 * null and then shows a success notification for 3000 milliseconds.
 */
package kd.bos.kingscript.console.plugin;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.kingscript.console.control.cache.ScriptPathSecurityCache;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * KingScript脚本白名单配置
 *
 */
public class KingScriptLevelControlListEdit extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("sync".equals(evt.getItemKey())) {
            ScriptPathSecurityCache.clearTimeoutControl(null);
            this.getView().showSuccessNotification("Synchronization successful, will take effect one minute later.", 3000);
        }
    }
}
