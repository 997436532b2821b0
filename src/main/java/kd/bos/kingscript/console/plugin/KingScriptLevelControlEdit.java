/*
 * Bill plugin for a level control record that holds a list of scripts. A new record gets a
 * generated string bill number. The "script_select" toolbar item opens a modal multi-select lookup
 * over the "ide_pluginscript" list. When that lookup closes with the action id "script_append",
 * the chosen rows go to appendEntry. appendEntry adds "entry_script" rows only for scripts not
 * already listed.
 */
package kd.bos.kingscript.console.plugin;

import dm.jdbc.util.IDGenerator;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.tenant.TenantInfo;

import org.apache.commons.collections4.CollectionUtils;

public class KingScriptLevelControlEdit extends AbstractBillPlugIn {

    /**
     * Toolbar item key that opens the lookup.
     */
    private static final String SCRIPT_SELECT = "script_select"; // 脚本选择
    /**
     * Action id tying the lookup opened in scriptSelect to its handling in closedCallBack.
     */
    private static final String SCRIPT_APPEND = "script_append"; // 脚本追加

    @Override
    public void initialize() {
        super.initialize();
        // Listens on both toolbars; only "script_select" is handled here, and every other item
        // goes to the base class.
        this.addItemClickListeners("tbar_main");
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String billno = IDGenerator.generateStrId(20);
        // The bill number field key comes from the bill entity type, so this works whatever the
        // number field is called.
        this.getModel().setValue(((BillEntityType) this.getModel().getDataEntityType()).getBillNo(), billno);
    }

    private void addControlForTenant() {
        List<TenantInfo> tenantInfos = AccountUtils.getAllTenantsByCurrentEnv();
        List<ComboItem> comboItems = new ArrayList<>(tenantInfos.size());
        for (TenantInfo tenantInfo : tenantInfos) {
            ComboItem tenantItem = new ComboItem();
            tenantItem.setValue(tenantInfo.getId());
            tenantItem.setCaption(new LocaleString(tenantInfo.getName()));
            comboItems.add(tenantItem);
        }
        ComboEdit comboEdit = this.getView().getControl("tenant");
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if (SCRIPT_SELECT.equals(evt.getItemKey())) {
            scriptSelect();
        }
    }

    /**
     * 脚本选择
     */
    private void scriptSelect() {
        // The lookup uses the "bos_listf7" form at 960 by 580 pixels without a title, and allows
        // several rows to be picked at once.
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("ide_pluginscript");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(true);

        // 指定F7
        para.setFormId("bos_listf7");

        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        para.getOpenStyle().setInlineStyleCss(css);
        para.setShowTitle(false);

        ListFilterParameter filterParameter = new ListFilterParameter();
        // Only list rows whose enginetype equals '1' are offered for selection.
        filterParameter.setFilter(new QFilter("enginetype", "=", '1'));
        para.setListFilterParameter(filterParameter);

        para.setCloseCallBack(new CloseCallBack(this, SCRIPT_APPEND));

        this.getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equalsIgnoreCase(SCRIPT_APPEND)) {
            // If nothing is returned, CollectionUtils.isNotEmpty treats null as empty, so
            // appendEntry adds nothing.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            appendEntry(rows);
        }
    }

    /**
     * 新增脚本选择
     */
    private void appendEntry(ListSelectedRowCollection rows) {
        // Skips selected rows whose primary key already equals the "script_basedata.id" of an
        // existing row. For example, with scripts X and Y already listed and X and Z selected,
        // only Z is appended. When every pick is a duplicate, no rows are created.
        if (CollectionUtils.isNotEmpty(rows)) {
            List<ListSelectedRow> appendRows = new ArrayList<>();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry_script");
            // 查询重复数据
            for (ListSelectedRow row : rows) {
                boolean isExist = false;
                for (DynamicObject dynamicObject : entryEntity) {
                    String id = dynamicObject.getString("script_basedata.id");
                    if (row.getPrimaryKeyValue().equals(id)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    appendRows.add(row);
                }
            }

            if (appendRows.isEmpty()) {
                return;
            }

            // All new rows are created in one call. Script i is written at startIndex + i, so the
            // scripts fill the created rows in selection order.
            int[] entryScripts = this.getModel().batchCreateNewEntryRow("entry_script", appendRows.size());
            int startIndex = entryScripts[0];

            for (int i = 0; i < appendRows.size(); i++) {
                ListSelectedRow row = appendRows.get(i);
                this.getModel().setValue("script_basedata", row.getPrimaryKeyValue(), (startIndex + i));
            }
        }
    }
}
