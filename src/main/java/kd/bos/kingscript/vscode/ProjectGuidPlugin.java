/*
 * A form plugin that runs a two-tab wizard for creating a project from a VS Code client. The first
 * tab collects the project name and local path, and the second lets the user copy clouds and apps
 * from a source tree into a "selected" tree. Selection state is kept in the page cache under
 * TREE_CACHE through CacheTreeManager, and each tree handler loads it, changes it and saves it
 * back. Requests to VS Code go out through doSendVSCode, and replies come back through doAction,
 * which dispatches on the action name. The create click validates the form and sends the project
 * info, then keeps the create button disabled until the VSCODE_FINISHED reply arrives.
 */
package kd.bos.kingscript.vscode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections.map.HashedMap;

/**
 * vscode与星瀚工程向导交互
 *
 */
public class ProjectGuidPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener, TabSelectListener, IvsCodeListener {

    private final static Log logger = LogFactory.getLog(ProjectGuidPlugin.class);

    /**
     * Resource project name passed to ResManager.loadKDString for every localized message in this
     * plugin.
     */
    private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";
    private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";

    /**
     * Push class stamped on every outgoing PushContent by doSendVSCode.
     */
    public static final String CREATE_PROJECT = "CreateProject";
    /**
     * Used both as the client callback name and as the push action name for the initial handshake
     * with VS Code.
     */
    public static final String INIT = "init";
    public static final String GET_LOCALPATH = "get_localpath";
    /**
     * Id given to the root of both trees; the add, delete and search handlers treat a node with
     * this id as the root rather than as an app or cloud.
     */
    public static final String ROOTNODE = "rootNode";

    /**
     * Page-cache key holding the persistent CacheTree list, with its selected and exists flags.
     */
    public static final String TREE_CACHE = "treeCache";

    /**
     * Matches the whole name: the first character is neither whitespace nor a dot, and the last is
     * not whitespace, so at least two characters are needed. For example, "ks" passes, while "k",
     * ".ks" and "ks " fail.
     */
    private static final String FILENAME_PATTERN = "^[^\\s\\.].*[^\\s]$";

    /**
     * Scratch page-cache key, filled and then removed inside reloadTreeData so that fresh data can
     * be compared with TREE_CACHE by id.
     */
    public static final String TEMP_TREE_CACHE = "tempTreeCache";

    /**
     * Action name of the reply that re-enables the create button.
     */
    private static final String VSCODE_FINISHED = "VSCodeFinished";

    /**
     * Wires the tab, both trees, the six buttons and the two search boxes to this plugin. Each
     * search replaces the whole view content, so a new search never builds on the previous filter.
     */
    public void registerListener(java.util.EventObject evt) {
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        TreeView treeView = this.getView().getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
        TreeView selectedTree = this.getView().getControl("selectedtree");
        selectedTree.addTreeNodeClickListener(this);
        this.addClickListeners("previous", "next", "create", "localpath", "btnadd", "btndel");
        Search searchsrc = this.getControl("searchsrc");
        searchsrc.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent evt) {
                String text = evt.getText();
                // Rebuilds the source tree from a fresh query instead of from the view. Clearing
                // the search text therefore restores every node that is still present in
                // TREE_CACHE.
                TreeNode cloudTreeRoot = getCloudAndAppTree();
                filterTreeNode(cloudTreeRoot, text);
                TreeView treeView = getView().getControl("treeviewap");
                treeView.setMulti(true);
                treeView.deleteAllNodes();
                treeView.addNode(cloudTreeRoot);
            }
        });
        Search searchdist = this.getControl("searchdist");
        searchdist.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent evt) {
                String text = evt.getText();
                CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
                // Builds the selected tree from the cache entries flagged as selected, under a
                // root with ROOTNODE's id. The node text is then switched to match the current
                // shownum setting before filtering.
                TreeNode treeNode = cacheTreeManager.getSelectedTreeNode(ROOTNODE, ResManager.loadKDString("已选", "ProjectGuidPlugin_1", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
                TreeViewUtil.convertTreeNodeTextWithNumber(treeNode, (Boolean) getModel().getValue("shownum"));
                filterTreeNode(treeNode, text);
                treeNode.setIsOpened(true);
                TreeView treeView = getView().getControl("selectedtree");
                treeView.setMulti(true);
                treeView.deleteAllNodes();
                treeView.addNode(treeNode);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Default name for a new form. The field is disabled after binding, so this value stays
        // unless the VS Code init reply supplies another name.
        this.getModel().setValue("projectname", "ks");
    }

    @Override
    public void afterBindData(EventObject e) {
        // The wizard opens on the first tab, so this matches the "projectconfig" case of
        // setVisibleByTabKey.
        this.getView().setVisible(false, "previous", "create");
        this.getView().setEnable(false, "projectname");

        // Must run before any handler reads TREE_CACHE, because it is what seeds that cache.
        this.loadTreeData();
        //setCaption
        TextEdit control = this.getView().getControl("localpath");
        control.setCaption(new LocaleString(ResManager.loadKDString("本地路径（如需使用DCS，请选择DCS做为根目录）", "ProjectGuidPlugin_13", BOS_KINGSCRIPT_CONSOLE, new Object[] {})));
        // Registers a client callback named INIT. When it comes back, clientCallBack sends the
        // init request, whose reply is handled in doAction.
        getView().addClientCallBack(INIT);
        // A single listbox entry labelling the wizard step.
        Listbox listboxap = getView().getControl("listboxap");
        ListboxItem item = new ListboxItem();
        item.setContent(ResManager.loadKDString("创建工程向导", "ProjectGuidPlugin_2", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
        List<ListboxItem> list = new ArrayList<>(16);
        list.add(item);
        listboxap.addItems(list);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Only the INIT callback is handled here; any other name passes only through super.
        if (e.getName().equals(INIT)) {
            this.doSendVSCode(INIT, null);
        }
    }

    /**
     * Shows the full cloud/app tree and loads every one of its nodes into TREE_CACHE. It then
     * shows an empty "selected" root, because no app ids are passed to renderSelectTreeRoot.
     */
    private void loadTreeData() {
        TreeNode cloudTreeRoot = getCloudAndAppTree();
        TreeView treeView = this.getView().getControl("treeviewap");
        treeView.setMulti(true);
        treeView.addNode(cloudTreeRoot);
        CacheTreeManager.initCacheTreeManager(TREE_CACHE, getPageCache(), cloudTreeRoot);
        TreeNode selectedTreeRoot = renderSelectTreeRoot(null);
        TreeView selectedTreeView = this.getView().getControl("selectedtree");
        selectedTreeView.setMulti(true);
        selectedTreeView.addNode(selectedTreeRoot);
    }

    /**
     * Runs each time the app tab opens. It reconciles TREE_CACHE with the current app data by
     * adding ids that are new and dropping ids that are gone. Entries that survive keep their
     * selected and exists flags.
     */
    private void reloadTreeData() {
        //1.获取tree
        TreeView treeView = this.getView().getControl("treeviewap");
        TreeView selectedTreeView = this.getView().getControl("selectedtree");
        //2.获取缓存中的数据
        CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
        List<CacheTree> cacheTreeList = cacheTreeManager.getList();
        //3.获取最新基础数据，生成树，并放缓存
        TreeNode cloudTreeRoot = getCloudAndAppTree();
        //等于null，说明没有数据，清空
        if (cloudTreeRoot == null) {
            // When no tree is built, the cache entry is cleared and only the source view is
            // emptied.
            getPageCache().put(TREE_CACHE, null);
            treeView.deleteAllNodes();
            return;
        }
        // Fresh data goes under the temporary key so that CacheTreeManager.get can check an id's
        // presence on either side.
        CacheTreeManager.initCacheTreeManager(TEMP_TREE_CACHE, getPageCache(), cloudTreeRoot);
        CacheTreeManager tempCacheTreeManager = new CacheTreeManager(TEMP_TREE_CACHE, getPageCache());
        List<CacheTree> tempCacheTreeList = tempCacheTreeManager.getList();
        for (CacheTree tempCacheTree : tempCacheTreeList) {
            String id = tempCacheTree.getId();
            CacheTree cacheTree = cacheTreeManager.get(id);
            //4.缓存中不存在的则需要添加到缓存数据
            //缓存中没有则添加
            if (cacheTree == null) {
                // The new node is looked up in the freshly built tree and appended both to the
                // view and to the cached list, which is then saved.
                TreeNode treeNode = cloudTreeRoot.getTreeNode(id);
                if (treeNode != null) {
                    treeView.addNode(treeNode);
                    cacheTreeList.add(new CacheTree(treeNode.getId(), treeNode.getText(), treeNode.getParentid(), treeNode.getData()));
                }
            }
        }
        cacheTreeManager.save();

        //倒叙遍历，增量计算差异数据
        for (int i = cacheTreeList.size() - 1; i >= 0; i--) {
            CacheTree cacheTree = cacheTreeList.get(i);
            String id = cacheTree.getId();
            //5.缓存中存在，但新数据不存在了则需要移除
            CacheTree tempCurCacheTree = tempCacheTreeManager.get(id);
            if (tempCurCacheTree == null) {
                // A vanished id is removed from both views, so it cannot stay shown as selected.
                treeView.deleteNode(id);
                selectedTreeView.deleteNode(id);
                cacheTreeList.remove(i);
            }
        }
        cacheTreeManager.save();
        // The scratch key is dropped, so only TREE_CACHE persists between requests.
        getPageCache().remove(TEMP_TREE_CACHE);
    }

    /**
     * Builds the push message with this page's id and sends it through the view. Property values
     * are attached only when a map is given, as for the create request.
     */
    private void doSendVSCode(String action, Map<String, Object> propValue) {
        PushContent pushContent = new PushContent();
        pushContent.setAction(action);
        pushContent.setPushClass(CREATE_PROJECT);
        pushContent.setPageId(this.getView().getPageId());
        if (propValue != null) {
            pushContent.setPropVaule(propValue);
        }
        pushContent.pushMessage(this.getView());
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The "session" custom parameter decides view permission. Without it, opening is cancelled
        // with a message.
        String session = (String) e.getFormShowParameter().getCustomParam("session");
        if (!DevPortalPermissionUtil.hasViewPermission(session)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "ProjectGuidPlugin_5", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
        }
    }

    @Override
    public void click(EventObject evt) {
        // Every click repeats the permission check before dispatching on the clicked control's
        // key.
        String session = (String) this.getView().getFormShowParameter().getCustomParam("session");
        if (!DevPortalPermissionUtil.hasViewPermission(session)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "ProjectGuidPlugin_5", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        switch (key)
        {
        case "localpath":
            this.doSendVSCode(GET_LOCALPATH, null);
            break;
        case "create":
            // getProjectInfo returns an empty map after showing a tip when validation fails, so
            // nothing is sent in that case.
            Map<String, Object> projectInfo = this.getProjectInfo();
            if (!projectInfo.isEmpty()) {
                // The button stays disabled until doAction receives VSCODE_FINISHED, which blocks
                // a second create request while one is pending.
                this.disableCreateButton();
                this.doSendVSCode("creat_project", projectInfo);
            }
            break;
        case "next":
            this.next();
            break;
        case "previous":
            this.previous();
            break;
        case "btnadd":
            TreeView tree = this.getView().getControl("treeviewap");
            // Each entry is a map carrying "id", "parentid" and "text", which addSelectedNode
            // reads.
            List<Map<String, Object>> selectedNodes = tree.getTreeState().getSelectedNodes();
            if (!selectedNodes.isEmpty()) {
                this.addSelectedNode(selectedNodes);
            }
            else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择应用。", "ProjectGuidPlugin_3", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
            }
            break;
        case "btndel":
            CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
            TreeView selectedTreeView = this.getView().getControl("selectedtree");
            List<Map<String, Object>> selectedTreeNodes = selectedTreeView.getTreeState().getSelectedNodes();
            List<String> treeNodeList = new ArrayList<>(10);
            if (!selectedTreeNodes.isEmpty()) {
                //计算出需要删除的节点
                for (Map<String, Object> node : selectedTreeNodes) {
                    String id = (String) node.get("id");
                    CacheTree cacheTree = cacheTreeManager.get(id);
                    //跳过根节点和存在数据库中的数据
                    if (!ROOTNODE.equals(id) && !cacheTree.isExists()) {
                        cacheTreeManager.unselect(id);
                        treeNodeList.add(id);
                    }
                }
            }
            // A tip is shown when no node qualifies, for example when only the root or existing
            // apps were chosen. The cache is saved in both branches.
            if (treeNodeList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择应用。", "ProjectGuidPlugin_3", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
            }
            else {
                //删除节点
                selectedTreeView.deleteNodes(treeNodeList);
            }
            cacheTreeManager.save();
            break;
        }
    }

    /**
     * Copies the chosen source nodes into the selected tree and flags them as selected in the
     * cache. Each node's parent cloud is added from the cache along with it, so an app never
     * appears without its cloud.
     */
    private void addSelectedNode(List<Map<String, Object>> selectedNodes) {
        List<TreeNode> treeNodeList = new ArrayList<>(10);
        CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
        //选中节点的父节点一并加入已选树
        for (Map<String, Object> node : selectedNodes) {
            String id = (String) node.get("id");
            if (ROOTNODE.equals(id)) {
                continue;
            }
            // The parent is flagged and queued before the child's own cache lookup, so it is added
            // even when the child itself is skipped.
            Object parentNodeId = node.get("parentid");
            if (parentNodeId != null) {
                CacheTree parentNode = cacheTreeManager.get((String) parentNodeId);
                if (parentNode != null) {
                    parentNode.setSelected(true);
                    treeNodeList.add(parentNode.toTreeNode());
                }
            }
            CacheTree cacheTree = cacheTreeManager.get(id);
            if (cacheTree == null) {
                continue;
            }
            cacheTree.setSelected(true);
            // The node is built from the id and text reported by the source view, so it keeps the
            // text format currently shown there.
            TreeNode treeNode = new TreeNode((String) parentNodeId, (String) node.get("id"), (String) node.get("text"));
            treeNodeList.add(treeNode);
        }
        TreeView selectedTreeView = this.getView().getControl("selectedtree");
        selectedTreeView.addNodes(treeNodeList);
        // Newly added nodes are also checked in the selected view.
        selectedTreeView.checkNodes(treeNodeList);

        cacheTreeManager.save();
    }

    /**
     * Pushes raw content to the session named by the "session" parameter, with a push range of
     * Session.
     */
    private void pushWebsocketMessage(String content) {
        String session = (String) this.getView().getFormShowParameter().getCustomParam("session");
        PushMessage message = new PushMessage(PushMessageRange.Session, session, content);
        PushServiceHelper.push(message);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Switching tabs drives button visibility and, on the app tab, tree reconciliation.
        String tabKey = evt.getTabKey();
        this.setVisibleByTabKey(tabKey);
    }

    @Override
    public void doAction(PushContent content) {
        switch (content.getAction())
        {
        case GET_LOCALPATH:
            this.getModel().setValue("localpath", content.getPropValue().get("localPath"));
            break;
        case INIT:
            // When the reply says the path is already a project, the path and name are locked and
            // filled from the reply. Apps listed by "number" are marked as existing and selected,
            // together with their cloud. When isProject is false, nothing changes.
            boolean isProject = (boolean) content.getPropValue().get("isProject");
            if (isProject) {
                this.getView().setEnable(Boolean.FALSE, "localpath", "projectname");
                this.getModel().setValue("localpath", content.getPropValue().get("localpath"));
                this.getModel().setValue("projectname", content.getPropValue().get("projectname"));
                logger.info("set Value:{} {}", content.getPropValue().get("localpath"), content.getPropValue().get("projectname"));

                List<Map<String, Object>> list = (List<Map<String, Object>>) content.getPropValue().get("applist");
                String[] numbers = new String[list.size()];
                int i = 0;
                for (Map<String, Object> appMode : list) {
                    numbers[i++] = (String) appMode.get("number");
                }
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_devportal_bizapp");
                QFilter qFilter = new QFilter("number", "in", numbers);
                // The result is keyed by primary key, and those keys are the tree and cache ids.
                // Numbers with no matching record are simply left out, so ids can be shorter than
                // numbers.
                Map<Object, DynamicObject> appDatas = BusinessDataReader.loadFromCache(dataEntityType, new QFilter[] { qFilter });
                CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
                String[] ids = new String[appDatas.size()];
                i = 0;

                for (Object o : appDatas.keySet()) {
                    ids[i++] = (String) o;
                    CacheTree cacheTree = cacheTreeManager.get((String) o);
                    if (cacheTree != null) {
                        cacheTree.setExists(true);
                        cacheTree.setSelected(true);
                        DynamicObject bizApp = appDatas.get(o);
                        DynamicObject bizcloud = bizApp.getDynamicObject("bizcloud");
                        if (bizcloud != null) {
                            String bizCloudId = bizcloud.getString("id");
                            CacheTree cloudTree = cacheTreeManager.get(bizCloudId);
                            if (cloudTree != null) {
                                cloudTree.setExists(true);
                                cloudTree.setSelected(true);
                            }
                        }
                    }
                }
                cacheTreeManager.save();
                // Rebuilds the selected tree from just these apps, with app nodes disabled by
                // renderSelectTreeRoot.
                TreeNode selectedTreeRoot = renderSelectTreeRoot(ids);
                TreeView selectedTreeView = this.getView().getControl("selectedtree");
                selectedTreeView.setMulti(true);
                selectedTreeView.deleteAllNodes();
                selectedTreeView.addNode(selectedTreeRoot);
            }
            break;
        case VSCODE_FINISHED:
            this.enableCreateButton();
            break;
        }
    }

    /**
     * Collects the name, the path and the selected apps into the map sent with "creat_project". It
     * returns an empty map when validate rejects the map.
     */
    private Map<String, Object> getProjectInfo() {
        IDataModel model = this.getView().getModel();
        Object projectName = model.getValue("projectname");
        Object localpath = model.getValue("localpath");
        TreeView selectedTree = this.getControl("selectedtree");
        CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
        List<CacheTree> selectedNodes = cacheTreeManager.getSelectedList();

        //选中的应用
        Map<String, Object> projectInfo = new HashedMap();
        projectInfo.put("projectname", projectName);
        projectInfo.put("localpath", localpath);
        projectInfo.put("appmodule", loadSelectApps(selectedNodes));
        boolean result = this.validate(projectInfo);
        if (!result) {
            return Collections.emptyMap();
        }
        return projectInfo;
    }

    /**
     * Turns the selected cache ids into one map per loaded app row, with number, name, cloudnumber
     * and, for rows whose type is "2", masternumber. Master ids are collected in a first pass so
     * that all master rows load in a single call. For example, a type "2" row whose masterid loads
     * a row numbered N gets masternumber N.
     */
    private List<Map<String, String>> loadSelectApps(List<CacheTree> selectedNodes) {
        Object[] ids = new Object[selectedNodes.size()];
        int i = 0;
        for (CacheTree selectedNode : selectedNodes) {
            ids[i++] = selectedNode.getId();
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_devportal_bizapp");
        Map<Object, DynamicObject> rows = BusinessDataReader.loadFromCache(ids, dataEntityType);
        List<Object> masterIds = new ArrayList<>(16);
        for (Map.Entry<Object, DynamicObject> kv : rows.entrySet()) {
            if ("2".equals(kv.getValue().getString("type"))) {
                masterIds.add(kv.getValue().getString("masterid"));
            }
        }
        Map<Object, DynamicObject> masterRows = BusinessDataReader.loadFromCache(masterIds.toArray(new Object[0]), dataEntityType);
        // Output follows the iteration order of the loaded rows, not the order of the selected
        // nodes.
        List<Map<String, String>> result = new ArrayList<>(selectedNodes.size());
        for (Map.Entry<Object, DynamicObject> kv : rows.entrySet()) {
            Map<String, String> map = new HashMap<>(16);
            map.put("number", kv.getValue().getString("number"));
            map.put("name", kv.getValue().getString("name"));
            if ("2".equals(kv.getValue().getString("type"))) {
                DynamicObject masterBizApp = masterRows.get(kv.getValue().getString("masterid"));
                if (masterBizApp != null) {
                    map.put("masternumber", masterBizApp.getString("number"));
                }
            }
            DynamicObject bizcloud = kv.getValue().getDynamicObject("bizcloud");
            map.put("cloudnumber", bizcloud.getString("number"));
            result.add(map);
        }
        return result;
    }

    private String getTabStatus() {
        Tab tab = this.getControl("tabap");
        return tab.getCurrentTab();
    }

    private void changeTab(String key) {
        Tab tab = this.getControl("tabap");
        tab.activeTab(key);
    }

    /**
     * Checks run in a fixed order: local path, name present, name pattern, then at least one app.
     * The first failure shows its tip and returns false, so at most one tip appears per click.
     */
    private boolean validate(Map<String, Object> projectInfo) {
        if (StringUtils.isBlank(projectInfo.get("localpath"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入本地路径。", "ProjectGuidPlugin_7", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
            return false;
        }
        if (StringUtils.isBlank(projectInfo.get("projectname"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入工程名称。", "ProjectGuidPlugin_8", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
            return false;
        }
        String projectName = (String) projectInfo.get("projectname");
        Pattern pattern = Pattern.compile(FILENAME_PATTERN);
        Matcher matcher = pattern.matcher(projectName);
        if (!matcher.matches()) {
            this.getView().showTipNotification(ResManager.loadKDString("工程名称不合法，可以包含字母、数字、下划线和点，但不能以点开头，也不能以空格结尾。", "ProjectGuidPlugin_9", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
            return false;
        }
        List<Map<String, String>> appmodule = (List<Map<String, String>>) projectInfo.get("appmodule");
        if (appmodule == null || appmodule.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个应用。", "ProjectGuidPlugin_10", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
            return false;
        }
        return true;
    }

    /**
     * Moves forward only from the first tab; on any other tab the click does nothing.
     */
    private void next() {
        String tabKey = this.getTabStatus();
        if ("projectconfig".equals(tabKey)) {
            this.changeTab("appmodule");
        }
    }

    /**
     * Moves back only from the app tab to the first tab.
     */
    private void previous() {
        String tabKey = this.getTabStatus();
        if ("appmodule".equals(tabKey)) {
            this.changeTab("projectconfig");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals("shownum")) {
            TreeNode cloudTreeRoot = getCloudAndAppTree();
            TreeView treeView = this.getView().getControl("treeviewap");
            treeView.setMulti(true);
            treeView.deleteAllNodes();
            treeView.addNode(cloudTreeRoot);
            //重绘已选树
            CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
            TreeNode selectTreeRoot = cacheTreeManager.getSelectedTreeNode(ROOTNODE, ResManager.loadKDString("已选", "ProjectGuidPlugin_1", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
            selectTreeRoot.setIsOpened(true);
            TreeViewUtil.convertTreeNodeTextWithNumber(selectTreeRoot, (Boolean) this.getModel().getValue("shownum"));
            TreeView selectedtree = this.getView().getControl("selectedtree");
            selectedtree.setMulti(true);
            selectedtree.deleteAllNodes();
            selectedtree.addNode(selectTreeRoot);
        }
    }

    /**
     * Only the two known tab keys change anything. Entering the app tab also reloads the tree
     * data, so apps added or removed since the page opened are reflected.
     */
    private void setVisibleByTabKey(String tabKey) {
        switch (tabKey)
        {
        case "projectconfig":
            this.getView().setVisible(false, "previous", "create");
            this.getView().setVisible(true, "next");
            break;
        case "appmodule":
            this.getView().setVisible(false, "next");
            this.getView().setVisible(true, "previous", "create");
            this.reloadTreeData();
            break;
        }
    }

    /**
     * Builds the source tree from the apps whose isv is one of the two fixed ids or the current
     * ISV's id. For example, a current ISV id "abc" gives three ids, while an id already in the
     * list adds nothing. With no apps it returns a bare, opened root. Otherwise it returns the
     * subsystem tree, which may be null.
     */
    private TreeNode getCloudAndAppTree() {
        String isv = ISVServiceHelper.getISVInfo().getId();
        List<String> isvs = new ArrayList<>(10);
        isvs.add("kingdee");
        isvs.add("kdxk");
        if (isv != null && !isvs.contains(isv)) {
            isvs.add(isv);
        }
        Map<Object, DynamicObject> apps = BusinessDataReader.loadFromCache("bos_devportal_bizapp", new QFilter[] {new QFilter("isv", "in", isvs)});
        Set<Object> fids = apps.keySet();
        if (fids.isEmpty()) {
            logger.info(String.format("isv:%s data is empty", isv));
            TreeNode root = new TreeNode("", ROOTNODE, ResManager.loadKDString("全部", "ProjectGuidPlugin_4", BOS_KINGSCRIPT_CONSOLE, new Object[] {}), "root");
            root.setIsOpened(true);
            return root;
        }
        TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, fids.toArray(new String[] {}), null, "app", false, true, true);
        if (treeRoot != null) {
            //更新显示模式
            if ((Boolean) this.getModel().getValue("shownum")) {
                // Numbers are applied to the whole tree, root included, before the root text is
                // reset to its label.
                TreeViewUtil.convertTreeNodeTextWithNumber(treeRoot);
            }
            //重置根节点名称
            treeRoot.setText(ResManager.loadKDString("全部", "ProjectGuidPlugin_4", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
        }
        return treeRoot;
    }

    /**
     * Filters in place, case-insensitively, on two levels only: the clouds under the root and the
     * apps under each cloud. Blank text leaves the tree untouched. For example, with search "fi",
     * a cloud "Finance" keeps all of its cached apps, and a cloud "HR" keeps only an app such as
     * "Profile". A cloud with no match and no remaining apps is removed.
     */
    private void filterTreeNode(TreeNode treeRoot, String searchText) {
        CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
        if (StringUtils.isNotBlank(searchText)) {
            String s = searchText.toLowerCase();
            Iterator<TreeNode> iterator = treeRoot.getChildren().iterator();
            while (iterator.hasNext()) {
                TreeNode cloudNode = iterator.next();
                cloudNode.setIsOpened(true);
                //先判断文本是否满足条件
                if (cloudNode.getText() != null && cloudNode.getText().toLowerCase().contains(s)) {
                    //判断为不在树缓存中，则移除
                    if (cacheTreeManager.get(cloudNode.getId()) == null) {
                        // A matching cloud is still dropped when it has no TREE_CACHE entry, and
                        // its apps are then limited to cached ones.
                        iterator.remove();
                        continue;
                    }
                    List<TreeNode> appChild = cloudNode.getChildren();
                    if (appChild != null) {
                        appChild.removeIf(o -> cacheTreeManager.get(o.getId()) == null);
                    }
                    continue;
                }
                // When a cloud does not match, it is kept only through matching, cached apps. A
                // non-matching cloud whose child list is null is left in place.
                List<TreeNode> appChild = cloudNode.getChildren();
                if (appChild != null) {
                    //移除不满足条件的应用
                    appChild.removeIf(o -> o.getText() == null || !o.getText().toLowerCase().contains(s) || cacheTreeManager.get(o.getId()) == null);
                    if (appChild.size() == 0) {
                        iterator.remove();
                        continue;
                    }
                    appChild.forEach(o -> o.setIsOpened(true));
                }
            }
        }
    }

    /**
     * Recursively disables nodes whose data is "app" and makes them uncheckable, while still
     * descending into every child. Cloud nodes therefore stay selectable.
     */
    private void disableAllNode(TreeNode treeNode) {
        if (treeNode != null && CollectionUtils.isNotEmpty(treeNode.getChildren())) {
            for (TreeNode child : treeNode.getChildren()) {
                if (child.getData().equals("app")) {
                    child.setDisabled(true);
                    child.setCheckable(false);
                }
                disableAllNode(child);
            }
        }
    }

    /**
     * With no ids, it returns a bare root. Otherwise it builds the subsystem tree for the given
     * apps, locks the app nodes and applies the shownum setting. The root's id and text are always
     * forced to ROOTNODE and its label, so the ROOTNODE checks in the click handlers recognize it.
     */
    private TreeNode renderSelectTreeRoot(String[] selectAppIds) {
        TreeNode root = null;
        if (selectAppIds != null && selectAppIds.length > 0) {
            root = BizAppServiceHelp.getSubsysTree(null, selectAppIds, null, "app", false, true, true);
            //将应用设置不能选择
            if (root != null && CollectionUtils.isNotEmpty(root.getChildren())) {
                disableAllNode(root);
            }
            //是否显示编号
            boolean shownum = (boolean) this.getModel().getValue("shownum");
            if (shownum) {
                TreeViewUtil.convertTreeNodeTextWithNumber(root);
            }

        }
        if (root == null) {
            root = new TreeNode("", ROOTNODE, ResManager.loadKDString("已选", "ProjectGuidPlugin_1", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
        }
        root.setIsOpened(true);
        root.setId(ROOTNODE);
        root.setText(ResManager.loadKDString("已选", "ProjectGuidPlugin_1", BOS_KINGSCRIPT_CONSOLE, new Object[] {}));
        return root;
    }

    private void enableCreateButton() {
        this.getView().setEnable(Boolean.TRUE, "create");
    }

    private void disableCreateButton() {
        this.getView().setEnable(Boolean.FALSE, "create");
    }
}
