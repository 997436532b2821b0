/*
 * Lets a user pick cloud KingScript files and pushes their content to the VS Code side to be
 * written there; all traffic with VS Code goes through pushed messages. Opening the form pushes a
 * get_treedata request. The reply reaches doAction, which builds an app tree, compares each app's
 * VS Code files with the cloud copies through ScriptService, and caches the full tree as JSON in
 * the page cache. Search and the checkbox toggles never call the services again: they reload a
 * cached tree, filter or prune it and redraw it. Download asks for confirmation, disables the OK
 * button, fetches the chosen files' cloud content and pushes a write_file message; a
 * VSCodeFinished reply enables the button again.
 */
package kd.bos.kingscript.vscode;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kingscript.openapi.development.ScriptService;
import kd.bos.kingscript.vscode.download.AppAndFileData;
import kd.bos.kingscript.vscode.download.CompareResult;
import kd.bos.kingscript.vscode.download.DownloadTreeManager;
import kd.bos.kingscript.vscode.download.DownloadUtil;
import kd.bos.kingscript.vscode.download.FileInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.CollectionUtils;

public class DownloadTsPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener, SearchEnterListener, IvsCodeListener {

    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";
    /**
     * Push class set on every message this form sends to VS Code, for both the tree request and
     * the file write.
     */
    public static final String UPDATE_KINGSCRIPT = "updateKingscript";
    /**
     * Action name used both when requesting the tree and when recognising the reply in doAction.
     */
    public static final String GET_TREEDATA = "get_treedata";
	/**
	 * 左侧应用树形节点
	 */
	private final String TREEVIEWAP = "treeviewap";
	/**
	 * 文件树形结构Key
	 */
	private final String TREE_KEY = "tree_data";
	/**
	 * 搜索文件树形结构Key
	 */
	private final String SEARCH_TREE_KEY = "search_tree";
    /**
     * 是否只展示变化的文件
     */
    private final String SHOW_MODIFIED = "show_unmodified";

    /**
     * Model field whose Boolean value decides, through convertTreeNodeTextWithNumber, whether tree
     * labels show app numbers.
     */
    private final String SHOW_NUM = "shownum";

    /**
     * Key of the download button; it is disabled when a write is pushed and enabled again by a
     * VSCodeFinished message.
     */
    private final String BTNOK = "btnok";

    private final String REFRESH = "refresh";

    private static final Log logger = LogFactory.getLog(DownloadTsPlugin.class);

    /**
     * 脚本服务API
     */
    private ScriptService scriptService = (ScriptService) ServiceFactory.getService("ScriptService");
    /**
     * Action VS Code pushes back after a write; doAction uses it only to enable the download
     * button again.
     */
    private static final String VSCODE_FINISHED = "VSCodeFinished";

	@Override
	public void registerListener(EventObject e) {
        // The search box has the control key "searchap"; pressing Enter in it calls search.
        Button okButton = this.getView().getControl(BTNOK);
        Button refreshButton = this.getView().getControl(REFRESH);
        Search search = this.getView().getControl("searchap");
        okButton.addClickListener(this);
        refreshButton.addClickListener(this);
        search.addEnterListener(this);
	}

    @Override
	public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        TreeView treeView = this.getView().getControl(TREEVIEWAP);
        Boolean onlyShowModified = (Boolean) this.getModel().getValue(SHOW_MODIFIED);
        Boolean showNumber = (Boolean) this.getModel().getValue(SHOW_NUM);
        TreeNode treeNode = null;
        // Each search starts from the full tree under TREE_KEY, so an earlier search never narrows
        // the next one.
        try {
            String treeJsonString = this.getPageCache().get(TREE_KEY);
            treeNode = SerializationUtils.fromJsonString(treeJsonString, TreeNode.class);
        } catch (Exception e) {
            // On a cache or parse error, treeNode stays null and the visible tree is left as it
            // was.
            this.getView().showErrMessage(ResManager.loadKDString("获取页面缓存出错！", "DownloadTsPlugin_01", BOS_KINGSCRIPT_CONSOLE), e.getMessage());
        }
        if (treeNode != null) {
            // 搜索处理: labels carry the app numbers while filtering, whatever is shown
            TreeViewUtil.convertTreeNodeTextWithNumber(treeNode);
            filterTreeNode(treeNode, text);
            //缓存筛选后的树形结果, before the unmodified files are pruned
            this.getPageCache().put(SEARCH_TREE_KEY, SerializationUtils.toJsonString(treeNode));
            // 根据是否是查看修改文件做树形结构处理
            DownloadTreeManager.removeUnmodifiedNode(treeNode, onlyShowModified);
            // 展示树形结构是否显示数字
            TreeViewUtil.convertTreeNodeTextWithNumber(treeNode, showNumber);
            // 抹去全部树形节点
            treeView.deleteAllNodes();
            // The rebuilt root is expanded so the filtered matches are visible at once.
            treeNode.setIsOpened(true);
            treeView.addNode(treeNode);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        // The session custom param comes from whoever opens the form; without view permission the
        // form does not open and the cancel message is shown instead.
        String session = (String) e.getFormShowParameter().getCustomParam("session");
        if (!DevPortalPermissionUtil.hasViewPermission(session)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "ProjectGuidPlugin_5", BOS_KINGSCRIPT_CONSOLE));
        }
    }

    @Override
	public void click(EventObject evt) {
        // Permission is checked again on every click, so neither download nor refresh runs without
        // it even after the form is open.
        String session = (String) this.getView().getFormShowParameter().getCustomParam("session");
        if (!DevPortalPermissionUtil.hasViewPermission(session)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "ProjectGuidPlugin_5", BOS_KINGSCRIPT_CONSOLE));
            return;
        }
        Control source = (Control)evt.getSource();
        TreeView treeView = this.getView().getControl(TREEVIEWAP);
        String key = source.getKey();
        switch (key) {
            // 下载文件
            case BTNOK:
                // Only checked file nodes count; checked app or folder nodes are skipped by
                // getSelectedNodes.
                List<Map<String, Object>> selectedNodes = getSelectedNodes(treeView);
                if (CollectionUtils.isEmpty(selectedNodes)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DownloadTsPlugin_08", BOS_KINGSCRIPT_CONSOLE));
                    return;
                }
                // The prompt lists each selected node's text on its own line, e.g. two files give
                // the header, two name lines and the closing question.
                String header = ResManager.loadKDString("下载会更改以下文件: ", "DownloadTsPlugin_06", BOS_KINGSCRIPT_CONSOLE) + "\n";
                StringBuilder stringBuffer = new StringBuilder();
                stringBuffer.append(header);
                for (Map<String, Object> selectedNode : selectedNodes) {
                    String text = selectedNode.get("text") + "\n";
                    stringBuffer.append(text);
                }
                stringBuffer.append(ResManager.loadKDString("是否继续？", "DownloadTsPlugin_02", BOS_KINGSCRIPT_CONSOLE));
                String s = stringBuffer.toString();
                // 写入文件
                ConfirmCallBackListener operateConfirmCallBackListener = new ConfirmCallBackListener("operate", this);
                this.getView().showConfirm(s, MessageBoxOptions.OKCancel, operateConfirmCallBackListener);
                break;
            case REFRESH:
                // The tree stays empty until VS Code answers the new request and doAction renders
                // the reply.
                treeView.deleteAllNodes();
                this.sendGetTreeMessage();
                break;
            default:
                break;
        }
    }

    /**
     * 获取选中的非父节点
     * @param treeView 树形结构
     * @return 选中的非父节点
     */
    private static List<Map<String, Object>> getSelectedNodes(TreeView treeView) {
        // Keeps nodes whose isParent flag is false, which are the file leaves; nothing checked
        // gives an empty list.
        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        for (Map<String, Object> selectedNode : selectedNodes) {
            if (!(Boolean) selectedNode.get("isParent")) {
                result.add(selectedNode);
            }
        }
        return result;
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            // 是否写入文件
            case "operate":
                // The button is disabled before the push, and stays disabled until doAction
                // receives VSCodeFinished.
                if (evt.getResult() == MessageBoxResult.Yes) {
                    disableDownloadButton();
                    this.sendDownloadFileMessage();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs on a change of either checkbox and redraws from the cache without calling any
        // service.
        TreeView treeView = this.getView().getControl(TREEVIEWAP);
        Boolean onlyShowModified = (Boolean) this.getModel().getValue(SHOW_MODIFIED);
        Boolean showNumber = (Boolean) this.getModel().getValue(SHOW_NUM);
        // 抹去全部树形节点
        treeView.deleteAllNodes();
        try {
            // The search result is preferred so that toggling a checkbox keeps the current filter;
            // the full tree is used when no search has run since the last load.
            String treeJsonString = this.getPageCache().get(SEARCH_TREE_KEY);
            if(StringUtils.isBlank(treeJsonString)) {
                treeJsonString = this.getPageCache().get(TREE_KEY);
            }
            TreeNode rootNode = SerializationUtils.fromJsonString(treeJsonString, TreeNode.class);
            // 根据是否是查看修改文件做树形结构处理
            DownloadTreeManager.removeUnmodifiedNode(rootNode, onlyShowModified);
            // 展示树形结构是否显示数字
            TreeViewUtil.convertTreeNodeTextWithNumber(rootNode, showNumber);
            treeView.addNode(rootNode);
        } catch (Exception ex) {
            logger.error("Switch SHOW_MODIFIED status error:", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        sendGetTreeMessage();
    }

    /**
     * 获取vscode初始化树形结构
     */
    private void sendGetTreeMessage() {
        // The request carries an empty property map; the answer comes back through doAction with
        // action get_treedata and a "treeData" list.
        PushContent pushContent = new PushContent();
        pushContent.setAction(GET_TREEDATA);
        pushContent.setPushClass(UPDATE_KINGSCRIPT);
        pushContent.setPageId(this.getView().getPageId());
        pushContent.setPropVaule(new HashMap<>());
        pushContent.pushMessage(this.getView());
    }

    /**
     * 监听消息数据
     *
     * @param pushContent
     */
    @Override
    public void doAction(PushContent pushContent) {
        switch (pushContent.getAction()) {
            // 获取树形结构
            case GET_TREEDATA:
                this.renderTreeData(pushContent);
                break;
                // 恢复点击
            case VSCODE_FINISHED:
                this.enableDownloadButton();
                break;
            default:
                break;
        }
    }

    /**
     * 树形结构渲染
     *
     * @param pushContent
     */
    private void renderTreeData(PushContent pushContent) {
        TreeView treeView = this.getView().getControl(TREEVIEWAP);
        Map<String, Object> propValue = pushContent.getPropValue();
        // 获取树形数据
        List<Map<String, Object>> treeData = (List<Map<String, Object>>) propValue.get("treeData");
        List<AppAndFileData> appAndFileDataList = DownloadUtil.convertTreeData(treeData);

        Map<String, AppAndFileData> idEntityIndex = DownloadUtil.buildIdEntityIndex(appAndFileDataList);
        String[] appIds = idEntityIndex.keySet().toArray(new String[0]);
        // 初始化树结构
        String isv = ISVServiceHelper.getISVInfo().getId();
        // Only apps of the current ISV whose ids VS Code reported are loaded, so apps of other
        // ISVs never reach the tree.
        Map<Object, DynamicObject> apps = BusinessDataReader.loadFromCache("bos_devportal_bizapp", new QFilter[]{new QFilter("isv", "=", isv).and("id", "in", appIds)});
        Set<Object> fids = apps.keySet();
        // With no matching app, rendering stops here; nothing is drawn and both cache entries keep
        // their old values.
        if (fids.isEmpty()) {
            logger.info(String.format("isv:%s data is empty", isv));
            return;
        }
        TreeNode rootNode = BizAppServiceHelp.getSubsysTree(null, fids.toArray(new String[0]), null, "app", false ,true,true);
        // 构建文件树节点
        buildFileNode(rootNode, idEntityIndex);
        Boolean onlyShowModified = (Boolean) this.getModel().getValue(SHOW_MODIFIED);
        Boolean showNumber = (Boolean) this.getModel().getValue(SHOW_NUM);
        TreeViewUtil.convertTreeNodeTextWithNumber(rootNode, showNumber);
        // The tree is cached before unmodified files are pruned, so the cache always holds every
        // compared file and the checkboxes can bring pruned files back.
        this.getPageCache().put(TREE_KEY, SerializationUtils.toJsonString(rootNode));
        // A search of the previous tree no longer applies.
        this.getPageCache().remove(SEARCH_TREE_KEY);
        DownloadTreeManager.removeUnmodifiedNode(rootNode, onlyShowModified);
        treeView.addNode(rootNode);
        // Multi-select lets several files be checked for a single download.
        treeView.setMulti(true);
    }

    /**
     * 构建文件树
     *
     * @param rootNode 树根
     * @param idEntityIndex id-实体 索引
     */
    private void buildFileNode(TreeNode rootNode, Map<String, AppAndFileData> idEntityIndex) {
        // Expects root, then cloud nodes, then app nodes. App nodes left without children after
        // adding files are removed through the iterator; cloud nodes stay even if all their apps
        // are removed.
        Iterator<TreeNode> cloudNodeIterator = rootNode.getChildren().iterator();
        while (cloudNodeIterator.hasNext()) {
            TreeNode cloudNode = cloudNodeIterator.next();
            Iterator<TreeNode> appNodeIterator = cloudNode.getChildren().iterator();
            while (appNodeIterator.hasNext()) {
                TreeNode appNode = appNodeIterator.next();
                addFileNode(appNode, idEntityIndex);
                List<TreeNode> children = appNode.getChildren();
                if (CollectionUtils.isEmpty(children)) {
                    appNodeIterator.remove();
                }
            }
        }
    }

    private void addFileNode(TreeNode appNode, Map<String, AppAndFileData> idEntityIndex) {
        String appId = appNode.getId();
        // 比对脚本
        compareAppScript(appId, idEntityIndex);

        AppAndFileData appAndFileData = idEntityIndex.get(appId);
        String appNumber = appAndFileData.getNumber();
        List<FileInfo> files = appAndFileData.getFiles();
        // 构建文件树
        DownloadTreeManager.addFileNode(appNode, files, appNumber, appId);
    }

    /**
     * Walks one level of file nodes, recursing into nodes whose data is "folder". A folder is
     * removed once its recursion leaves it with no children.
     */
    private void filterFileNode(Iterator<TreeNode> fileNodeIterator, String text) {
        while (fileNodeIterator.hasNext()) {
            TreeNode node = fileNodeIterator.next();
            Object data = node.getData();
            if ("folder".equals(data)) {
                List<TreeNode> children = node.getChildren();
                if (children != null) {
                    Iterator<TreeNode> iterator = children.iterator();
                    filterFileNode(iterator, text);
                }
                if (CollectionUtils.isEmpty(children)) {
                    fileNodeIterator.remove();
                    continue;
                }
            }

            // Files are kept when their label contains the text; the match is case-sensitive, so
            // "order" keeps "saleorder.ts" but drops "Order.ts".
            if (! "folder".equals(data) && ! node.getText().contains(text)) {
                fileNodeIterator.remove();
            }
        }
    }

    /**
     * 按搜索文本过滤文件树，可匹配应用名、应用编码或文件名
     */
    private void filterTreeNode(TreeNode treeNode, String text) {
        // Blank text leaves the tree untouched, so search then caches and shows the full tree.
        if (StringUtils.isNotBlank(text)) {
            Iterator<TreeNode> iterator = treeNode.getChildren().iterator();
            while (iterator.hasNext()) {
                // 是否是查询脚本文件
                Boolean isQueryScript = Boolean.TRUE;
                // 云部署节点
                TreeNode cloudNode = iterator.next();
                cloudNode.setIsOpened(Boolean.TRUE);
                List<TreeNode> appChild = cloudNode.getChildren();
                Iterator<TreeNode> appNodeIterator = appChild.iterator();


                // Two iterators over the same app list: this one only scans for an app match,
                // while appNodeIterator is used afterwards to remove apps.
                Iterator<TreeNode> nodeIterator = appChild.iterator();
                while (nodeIterator.hasNext()) {
                    TreeNode node = nodeIterator.next();
                    // 应用名（number）或者文件名
                    String nodeText = node.getText();
                    // Labels are read as "name(number)"; for "Sales(sal)" the '(' is at index 5,
                    // giving appName "Sales" and appNumber "sal" with the closing parenthesis
                    // dropped.
                    int index = nodeText.indexOf('(');
                    if (index != -1) {
                        String appName = nodeText.substring(0, index);
                        String appNumber = nodeText.substring(index + 1, nodeText.length() - 1);
                        if (text.equals(appName) || text.equals(appNumber)) {
                            isQueryScript = Boolean.FALSE;
                            break;
                        }
                    }
                    // An exact match on the whole label also counts as an app match.
                    if (nodeText.equals(text)) {
                        isQueryScript = Boolean.FALSE;
                        break;
                    }
                }

                while (appNodeIterator.hasNext()) {
                    TreeNode appNode = appNodeIterator.next();
                    List<TreeNode> fileNodeList = appNode.getChildren();
                    if (fileNodeList != null) {
                        // When the text names an app, file nodes are not filtered, so every file
                        // of a matching app remains.
                        if (isQueryScript) {
                            filterFileNode(fileNodeList.iterator(), text);
                        }
                        // In both modes, an app with no file nodes left is removed and the rest
                        // are expanded.
                        if (CollectionUtils.isEmpty(fileNodeList)) {
                            appNodeIterator.remove();
                            continue;
                        }
                        appNode.setIsOpened(Boolean.TRUE);
                    }
                }
                if (CollectionUtils.isNotEmpty(appChild)) {
                    if (! isQueryScript) {
                        // In app mode only apps whose label contains the text survive; "sal" keeps
                        // "Sales(sal)" through its number part.
                        appChild.removeIf(node -> ! node.getText().contains(text));
                        if (CollectionUtils.isEmpty(appChild)) {
                            iterator.remove();
                            continue;
                        }
                        for (TreeNode node : appChild) {
                            node.setIsOpened(Boolean.TRUE);
                        }
                    }
                } else {
                    // A cloud node with no apps left is removed from the root.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Compares the local scripts of one app with the cloud copies. A path found on both sides is
     * marked UNMODIFIED or MODIFIED by content. A cloud-only path is added as an ADD entry. A
     * local-only file is dropped from the list. If the call fails, the app's files are dropped,
     * as none of them was compared, and the user is shown the error.
     */
    private void compareAppScript(String appId, Map<String, AppAndFileData> idEntityIndex) {
        // 同一应用下文件路径
        List<String> filePaths = DownloadUtil.getFilePathByAppId(appId, idEntityIndex);
        // The app must be in the index; its number selects the cloud app for the comparison.
        String appNumber = idEntityIndex.get(appId).getNumber();
        // 从云端拉取脚本比对
        CustomApiResult<Map<String, String>> customApiResult = scriptService.compareScripts(0, appNumber, filePaths);
        if (customApiResult.isStatus()) {
            Map<String, String> data = customApiResult.getData();
            Set<String> cloudFilePathSet = data.keySet();
            // Removing through the keySet iterator also removes the entry from data, so once the
            // loop ends only cloud-only paths remain in the set.
            Iterator<String> iterator = cloudFilePathSet.iterator();
            AppAndFileData appAndFileData = idEntityIndex.get(appId);
            //文件信息列表
            List<FileInfo> files = appAndFileData.getFiles();
            // 增量：cloudFilePathSet
            // 删除：files
            while (iterator.hasNext()) {
                String cloudFilePath = iterator.next();
                // Example: VS Code has a.ts and b.ts, and the cloud returns a.ts with equal
                // content plus c.ts. Then a.ts becomes UNMODIFIED, c.ts is added as ADD, and b.ts
                // keeps no result and is removed below.
                for (FileInfo file : files) {
                    String filePath = file.getFilePath();
                    if (cloudFilePath.equals(filePath)) {
                        String cloudContent = data.get(cloudFilePath);
                        // 相同
                        if (cloudContent.equals(file.getContent())) {
                            file.setCompareResult(CompareResult.UNMODIFIED);
                        } else {
                            file.setCompareResult(CompareResult.MODIFIED);
                        }
                        iterator.remove();
                    }
                }
            }
            if (cloudFilePathSet.size() > 0) {
                for (String cloudFilePath : cloudFilePathSet) {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFileName(DownloadUtil.extractFileName(cloudFilePath));
                    fileInfo.setFilePath(cloudFilePath);
                    fileInfo.setCompareResult(CompareResult.ADD);
                    files.add(fileInfo);
                }
            }
            // Every file that matched no cloud path still has a null result and is removed here.
            files.removeIf(fileItem -> {
                return fileItem.getCompareResult() == null;
            });
        } else {
            // The failure is written to standard output and also shown to the user; clearing the
            // list leaves this app with no files to add.
            System.out.println(ResManager.loadKDString("获取脚本比对结果出错！", "DownloadTsPlugin_04", BOS_KINGSCRIPT_CONSOLE));
            System.out.println(customApiResult.getErrorCode() + "\n" + customApiResult.getMessage());
            idEntityIndex.get(appId).getFiles().clear();
            this.getView().showErrorNotification(ResManager.loadKDString("获取脚本比对结果出错！", "DownloadTsPlugin_04", BOS_KINGSCRIPT_CONSOLE)
                    + customApiResult.getMessage());
        }
    }

    /**
     * 发送下载文件消息
     */
    private void sendDownloadFileMessage() {
        // Selection is read again when the confirmation closes, so it reflects the tree at that
        // moment.
        TreeView treeView = this.getView().getControl(TREEVIEWAP);
        // 勾选项
        List<Map<String, Object>> selectedNodes = getSelectedNodes(treeView);
        if (selectedNodes.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要下载的脚本！", "DownloadTsPlugin_05", BOS_KINGSCRIPT_CONSOLE));
        }
        // 获取要修改的文件信息：filePath, content
        PushContent pushContent = getPushContent(selectedNodes);
        // 消息推送
        pushContent.pushMessage(this.getView());
    }

    private PushContent getPushContent(List<Map<String, Object>> selectedNodes) {
        // Each file node's parent id is converted to an app id, and the node id is collected as
        // the file path.
        List<String> appIds = new ArrayList<>(selectedNodes.size());
        List<String> fileNames = new ArrayList<>(selectedNodes.size());
        for (Map<String, Object> selectedNode : selectedNodes) {
            if ((Boolean) selectedNode.get("isParent")) {
                continue;
            }
            String id = DownloadUtil.convertParentId((String) selectedNode.get("parentid"));
            appIds.add(id);
            fileNames.add((String) selectedNode.get("id"));
        }
        // 修改后的文件数组：path、content
        List<String> appNumbers = DownloadUtil.getAppNumberById(appIds);
        // The pushed payload is a "files" list of maps, each holding filePath and content, sent
        // under action write_file.
        List<Map<String, String>> toBeModifiedFiles = getToBeModifiedFiles(appNumbers, fileNames);
        Map<String, Object> propValue = new HashMap<>();
        propValue.put("files", toBeModifiedFiles);

        PushContent pushContent = new PushContent();
        pushContent.setPushClass(UPDATE_KINGSCRIPT);
        pushContent.setAction("write_file");
        pushContent.setPageId(this.getView().getPageId());
        pushContent.setPropVaule(propValue);
        return pushContent;
    }

    /**
     * 创建文件数组：path、content
     */
    private List<Map<String, String>> getToBeModifiedFiles(List<String> appNumbers, List<String> fileNames) {
        // Makes one searchScripts call per app number and checks every selected path against that
        // app's scripts. A failed call shows an error and moves on to the next app, so the list
        // can hold only some of the files.
        List<Map<String, String>> toBeModifiedFiles = new ArrayList<>();
        for (String appNumber : appNumbers) {
            CustomApiResult<Map<String, String>> apiResult = scriptService.searchScripts(appNumber);
            if (apiResult.isStatus()) {
                Map<String, String> data = apiResult.getData();
                // A file node's id is its path, so each checked file is found in its own app only.
                for (String filePath : fileNames) {
                    Map<String, String> fileData = new HashMap<>();
                    // A selected path missing from this app gives no entry, so only files found in
                    // the cloud are sent.
                    if (data.get(filePath) != null) {
                        fileData.put("filePath", filePath);
                        fileData.put("content", data.get(filePath));
                        toBeModifiedFiles.add(fileData);
                    }
                }
            } else {
                System.out.println("获取脚本信息失败！");
                this.getView().showErrorNotification(ResManager.loadKDString("获取脚本信息失败！", "DownloadTsPlugin_09", BOS_KINGSCRIPT_CONSOLE)
                        + apiResult.getMessage());
            }
        }
        return toBeModifiedFiles;
    }

    /**
     * Called only for VSCodeFinished, ending the disabled period that began when the download was
     * confirmed.
     */
    private void enableDownloadButton() {
        this.getView().setEnable(Boolean.TRUE, BTNOK);
    }

    private void disableDownloadButton() {
        this.getView().setEnable(Boolean.FALSE, BTNOK);
    }
}
