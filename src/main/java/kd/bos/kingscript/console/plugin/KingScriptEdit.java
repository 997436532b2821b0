/*
 * Drives a console form that lists script plugins in a grid, filtered either by the node picked in
 * a left-hand tree or by text typed in a search box. After new data is created, all scripts are
 * loaded once and kept both in the scriptPlugins field and as JSON in the page cache;
 * getScriptCache falls back to the JSON copy whenever the field is null. Binding builds the tree
 * and stores its helper as JSON under its own cache key. Tree clicks and searches both read the
 * cached list, pick a subset and hand it to refreshEntryGrid, which rebuilds the grid rows. A
 * hyperlink in a row opens the monitor record for that script, creating one when none exists.
 */
package kd.bos.kingscript.console.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.kingscript.KingScriptPluginType;
import kd.bos.entity.EntryType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kingscript.console.monitor.ScriptMonitorManager;
import kd.bos.kingscript.console.monitor.ScriptPlugin;
import kd.bos.list.ListShowParameter;

/**
 * KingScript插件管理-list
 */
public class KingScriptEdit extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener, SearchEnterListener, HyperLinkClickListener {

    /**
     * Resource project name passed to ResManager.loadKDString for the localized texts raised by
     * this class.
     */
    private static final String BOS_PROJECTNAME = "bos-kingscript-console";

    // 左侧树
    private static final String KEY_TREEVIEW = "treeviewap";
    // 列表
    private static final String KEY_ENTRY_ENTITY = "entryentity";

    // 搜索框
    private static final String KEY_SEARCH_PATH = "searchscript";

    //页面缓存标识
    private static final String CACHEID_TREE_NODES = "nodes";
    // 当前树节点
    private static final String CACHEID_CURR_NODE = "currnode";
    // 全部路径
    private static final String CACHEID_CONVERT_PATHS = "paths";

    // 缓存的脚本插件
    private List<ScriptPlugin> scriptPlugins;

    /**
     * Registers this plugin for tree node clicks, clicks on the "tbar_main" toolbar, grid row and
     * hyperlink clicks, and Enter in the search box; without these registrations none of the
     * handlers below would be called.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView tView = this.getControl(KEY_TREEVIEW);
        tView.addTreeNodeClickListener(this);
        this.addItemClickListeners("tbar_main");
        EntryGrid grid = this.getView().getControl(KEY_ENTRY_ENTITY);
        grid.addRowClickListener(this);
        grid.addHyperClickListener(this);

        Search search = this.getControl(KEY_SEARCH_PATH);
        search.addEnterListener(this);
    }

    /**
     * Only the "level_control" item is handled: it opens the "kingscript_level_control" list in a
     * new main tab with no title. Other items fall through to the base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 跳转到白名单配置页面
        if ("level_control".equals(itemKey)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("kingscript_level_control");
            showParameter.setShowTitle(false);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }
    }


    @Override
    public void search(SearchEnterEvent e) {
        Search search = (Search) e.getSource();
        // Checks the control key so that only the script search box triggers filtering.
        if (StringUtils.equals(KEY_SEARCH_PATH, search.getKey())) {
            String searchText = e.getText();
            doSearchByBill(searchText);
        }
    }

    /**
     * Maps the clicked row back to a cached script through the "scriptnumber" cell. The first
     * script with that number wins, and an error notification is shown when the cache has no
     * match.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String scriptnumber = (String) this.getModel().getValue("scriptnumber", rowIndex);
        Optional<ScriptPlugin> pluginOptional = this.getScriptCache().stream().filter(x -> x.getScriptNumber().equals(scriptnumber)).findFirst();
        if (!pluginOptional.isPresent()) {
            getView().showErrorNotification(ResManager.loadKDString("数据错误, 未找到该脚本信息", "KingScriptEdit_0", BOS_PROJECTNAME));
            return;
        }
        String scriptId = pluginOptional.get().getScriptId();
        Optional<ScriptMonitorManager> monitorOptional = ScriptMonitorManager.load(scriptId);
        // Reuses the monitor record stored for this script id, or adds one when load finds none,
        // so the form below always opens on an existing primary key.
        ScriptMonitorManager scriptMonitorManager = monitorOptional.orElseGet(() -> ScriptMonitorManager.add(scriptId));

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("kingscript_monitor");
        showParameter.setPkId(scriptMonitorManager.getId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * The tree is built only after data is bound, so the page cache already holds the tree helper
     * before any node click can reach doSearchByNodeId.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 构建树节点
        // 根节点
        TreeNode rootNode = buildTreeNodes();
        TreeView tView = this.getControl(KEY_TREEVIEW);
        tView.addNode(rootNode);
        tView.focusNode(rootNode);
    }

    /**
     * Fills the "scripttype" combo with one item per KingScriptPluginType value, with the display
     * name as caption and getValue as the stored value. It then loads every script, caches it and
     * shows all of them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 插件类型
        List<ComboItem> comboItems = new ArrayList<>();
        KingScriptPluginType[] values = KingScriptPluginType.values();
        for (KingScriptPluginType type : values) {
            comboItems.add(new ComboItem(new LocaleString(type.getDisplayName()), type.getValue()));
        }
        ComboEdit typeCombo = this.getControl("scripttype");
        typeCombo.setComboItems(comboItems);

        // 获取账套下数据
        List<ScriptPlugin> allScript = ScriptPlugin.loadAllScript();
        putScriptCache(allScript);
        // An empty node id makes doSearchByNodeId skip the tree entirely and list every script.
        doSearchByNodeId(allScript, "");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String newNodeId = (String) e.getNodeId();
        // On the first click the cache has no current node, so equals returns false and the list
        // is refreshed.
        String currNodeId = getPageCache().get(CACHEID_CURR_NODE);
        // 节点未发生变化时，忽略
        if (newNodeId.equals(currNodeId)) {
            return;
        }

        // 获取账套下数据
        List<ScriptPlugin> scriptPlugins = getScriptCache();
        doSearchByNodeId(scriptPlugins, newNodeId);

        // The new id is stored only after the grid is refreshed; clicking the same node again
        // returns early without reloading.
        getPageCache().put(CACHEID_CURR_NODE, newNodeId);
    }

    /**
     * Builds the tree in runtime mode and fixes the root as id "0" with an empty parent, opened.
     * The whole helper, not just the root, is serialized into the page cache because
     * doSearchByNodeId reads back both its root node and its map of app extension ids.
     */
    private TreeNode buildTreeNodes() {
        KingScriptTreeViewHelper bizAppTreeBuilder = new KingScriptTreeViewHelper();
        bizAppTreeBuilder.setRuntime(true);
        TreeNode root = bizAppTreeBuilder.buildTree();
        root.setId("0");
        root.setText(ResManager.loadKDString("业务云", "BizAppTreeBuilder_0", BOS_PROJECTNAME));
        root.setParentid("");
        root.setIsOpened(true);
        String json = SerializationUtils.toJsonString(bizAppTreeBuilder);
        getPageCache().put(CACHEID_TREE_NODES, json);
        return root;
    }

    /**
     * 缓存云、应用下的插件
     */
    private void putScriptCache(List<ScriptPlugin> scripts) {
        // Writes the list to the page cache as well as to the field, so getScriptCache can rebuild
        // it when the field is empty.
        String pathsJsonString = SerializationUtils.toJsonString(scripts);
        getPageCache().put(CACHEID_CONVERT_PATHS, pathsJsonString);
        this.scriptPlugins = scripts;
    }

    /**
     * 获取缓存的云、应用下的插件
     */
    private List<ScriptPlugin> getScriptCache() {
        // The field is checked first. Otherwise the JSON in the page cache is parsed, and a blank
        // entry yields an empty list. Either result is kept in the field, so later calls in the
        // same instance skip parsing.
        if (scriptPlugins != null) {
            return scriptPlugins;
        }
        String pathsJsonString = getPageCache().get(CACHEID_CONVERT_PATHS);
        if (StringUtils.isBlank(pathsJsonString)) {
            this.scriptPlugins = new ArrayList<>();
        } else {
            this.scriptPlugins = SerializationUtils.fromJsonStringToList(pathsJsonString, ScriptPlugin.class);
        }
        return scriptPlugins;
    }

    /**
     * 根据云、应用获取插件
     */
    private void doSearchByNodeId(List<ScriptPlugin> scriptPlugins, String nodeId) {
        List<ScriptPlugin> myScriptPlugins = new ArrayList<>();
        if (StringUtils.isBlank(nodeId)) {
            myScriptPlugins.addAll(scriptPlugins);
        } else {
            String rootNodeJson = getPageCache().get(CACHEID_TREE_NODES);
            KingScriptTreeViewHelper bizAppTreeBuilder = SerializationUtils.fromJsonString(rootNodeJson, KingScriptTreeViewHelper.class);
            TreeNode rootNode = bizAppTreeBuilder.getRootNode();

            if (!rootNode.getId().equals(nodeId)) {
                // 找到用户选中的指定云
                TreeNode cloudNode = null;
                // Only the root's direct children are searched, so a cloud is found only one level
                // below the root.
                for (TreeNode node : rootNode.getChildren()) {
                    if (node.getId().equals(nodeId)) {
                        cloudNode = node;
                        break;
                    }
                }
                Set<String> bizAppIds = new HashSet<>();
                if (cloudNode != null) {
                    // A cloud without child nodes leaves the set empty, so the grid ends up empty.
                    if (cloudNode.getChildren() != null) {
                        // 选中云获取所有应用节点
                        for (TreeNode bizAppNode : cloudNode.getChildren()) {
                            bizAppIds.add(bizAppNode.getId());
                            bizAppIds.addAll(bizAppTreeBuilder.getAppExtIds().get(bizAppNode.getId()));
                        }
                    }
                } else {
                    // An id that is not a cloud is taken as an app id, and the extension apps
                    // registered under it are added.
                    bizAppIds.add(nodeId);
                    bizAppIds.addAll(bizAppTreeBuilder.getAppExtIds().get(nodeId));
                }

                // 选中指定应用
                for (ScriptPlugin scriptPlugin : scriptPlugins) {
                    if (bizAppIds.contains(scriptPlugin.getBizappId())) {
                        myScriptPlugins.add(scriptPlugin);
                    }
                }
            } else {
                myScriptPlugins.addAll(scriptPlugins);
            }
        }

        refreshEntryGrid(myScriptPlugins);
    }

    /**
     * 更新列表数据
     */
    private void refreshEntryGrid(List<ScriptPlugin> scriptPlugins) {
        this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        rows.clear();
        // Rows are built from the entry type in the model's metadata, so their property names must
        // match the grid's fields set below.
        EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_ENTITY);

        int seq = 1;
        for (ScriptPlugin scriptPlugin : scriptPlugins) {
            DynamicObject row = new DynamicObject(entryType);
            row.set("seq", seq);
            row.set("scriptmodule", scriptPlugin.getScriptModule());
            row.set("scriptnumber", scriptPlugin.getScriptNumber());
            row.set("scriptname", scriptPlugin.getScriptName());
            row.set("scripttype", scriptPlugin.getScripttype());
            rows.add(row);
            seq++;
        }
        // Pushes the rebuilt collection to the client; without it the page keeps showing the old
        // rows.
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

    /**
     * 查询插件
     */
    private void doSearchByBill(String searchText) {
        // Searches the full cached list, not the subset of the selected tree node, so a search can
        // show scripts outside the current node. Blank text restores all scripts.
        List<ScriptPlugin> scriptPlugins = getScriptCache();
        List<ScriptPlugin> myScriptPlugins = new ArrayList<>();
        if (StringUtils.isBlank(searchText)) {
            myScriptPlugins.addAll(scriptPlugins);
        } else {
            for (ScriptPlugin scriptPlugin : scriptPlugins) {
                if (checkPathSourceAndTarget(scriptPlugin, searchText)) {
                    myScriptPlugins.add(scriptPlugin);
                }
            }
        }

        refreshEntryGrid(myScriptPlugins);
    }

    /**
     * 校验脚本编码和脚本名称
     */
    private boolean checkPathSourceAndTarget(ScriptPlugin scriptPlugin, String searchText) {
        // Case-sensitive substring match on number or name. Each half checks its own field for
        // blankness first, since && binds tighter than ||. For example, text "ord" matches number
        // "sal_order" even when the name does not contain it.
        return StringUtils.isNotBlank(scriptPlugin.getScriptNumber()) && scriptPlugin.getScriptNumber().contains(searchText)
                || StringUtils.isNotBlank(scriptPlugin.getScriptName()) && scriptPlugin.getScriptName().contains(searchText);
    }

}
