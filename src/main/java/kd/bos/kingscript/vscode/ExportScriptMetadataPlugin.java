/*
 * Lets a user pick script files from a tree of clouds, apps and scripts, collect them in a second
 * "selected" tree, and publish them per app, exchanging messages with a VS Code page.
 * afterBindData pushes an INIT message, and doAction, on an INIT reply carrying an app list,
 * stores the app ids in the page cache and builds both trees. The chosen state is shared between
 * requests through a CacheTreeManager kept in the page cache under TREE_CACHE: the add and delete
 * buttons mark or unmark nodes there, and later reads rebuild the selected tree from it. The
 * create button publishes the marked script nodes grouped by app and pushes the result back as
 * "upload_script_metadata".
 */
package kd.bos.kingscript.vscode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kingscript.openapi.development.PublishService;
import kd.bos.kingscript.openapi.development.helper.ScriptDBHelper;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ExportScriptMetadataPlugin extends AbstractFormPlugin implements ClickListener , TreeNodeClickListener, IvsCodeListener {
	private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";
	private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";
	public static final String PROJECT = "ExportMetaData";
	public final static String INIT = "init";
	public final static String ROOTNODE = "rootNode";

    public final static String TREE_CACHE = "treeCache";
    private static final String DCS_AUTO_GIT = "kingscript.dcs.autogit";

    /**
     * Shared by every instance; Boolean.getBoolean is true only when the system property is
     * "true", ignoring case, and the observer below overwrites it on each configuration change.
     */
    private static boolean disable = Boolean.getBoolean(DCS_AUTO_GIT);
	static {
		ConfigurationUtil.observeChange(DCS_AUTO_GIT, (key, newValue)-> {
			loadConfig(newValue);
		});
	}

	/**
	 * parseBoolean gives true only for "true", ignoring case, so "TRUE" sets true and "yes" sets
	 * false; a null value throws on toString, the exception is swallowed and the flag keeps its
	 * old value.
	 */
	private static void loadConfig(Object value) {
		Boolean _disable = null;
		try {
			_disable = Boolean.parseBoolean(value.toString());
		} catch (Exception e) {
		}

		if (_disable != null)
			disable = _disable;
	}

	private PublishService publishService = new PublishService();
	/**
	 * Wires the source tree "treeviewap", the selected tree "selectedtree", the three buttons and
	 * the two search boxes to this plugin.
	 */
	public void registerListener(EventObject e) {
		TreeView treeView = getView().getControl("treeviewap");
		treeView.addTreeNodeClickListener(this);

		TreeView selectedTree = getView().getControl("selectedtree");
		selectedTree.addTreeNodeClickListener(this);

		addClickListeners(new String[] { "create", "btnadd", "btndel" });

		Search searchsrc = this.getControl("searchsrc");
		searchsrc.addEnterListener(new SearchEnterListener() {
			public void search(SearchEnterEvent evt) {
				String text = evt.getText();
				// 源树过滤
				TreeNode cloudTreeRoot = getCloudAndAppTree(getBizAppIds());
				filterTreeNode(cloudTreeRoot, text);
				TreeView treeView = getView().getControl("treeviewap");
				treeView.setMulti(true);
				treeView.deleteAllNodes();
				treeView.addNode(cloudTreeRoot);
			}
		});

		Search searchdist = this.getControl("searchdist");
		searchdist.addEnterListener(new SearchEnterListener() {
			public void search(SearchEnterEvent evt) {
				String text = evt.getText();
				// 目标树过滤
				CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
				// Rebuilds the selected tree from the cached marks, then numbers and filters it
				// before replacing the view's nodes.
				TreeNode treeNode = cacheTreeManager.getSelectedTreeNode(ROOTNODE,
						ResManager.loadKDString("已选", "ExportScriptMetadataPlugin_1",
								BOS_KINGSCRIPT_CONSOLE, new Object[0]));
				TreeViewUtil.convertTreeNodeTextWithNumber(treeNode, (Boolean) getModel().getValue("shownum"));

				filterTreeNode(treeNode, text);
				TreeView treeView = getView().getControl("selectedtree");
				treeView.setMulti(true);
				treeView.deleteAllNodes();
				treeView.addNode(treeNode);
			}
		});

	}

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String session = (String)e.getFormShowParameter().getCustomParam("session");
        if(!DevPortalPermissionUtil.hasViewPermission(session)){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。",
                    "ProjectGuidPlugin_5",BOS_KINGSCRIPT_CONSOLE,new Object[0]));
        }
    }

    @Override
	public void afterBindData(EventObject e) {
		doSendVSCode(INIT, null);
	}

	/**
	 * 加载源树和已选树
	 */
	private void loadTreeData(String[] bizAppIds) {
		TreeNode cloudTreeRoot = getCloudAndAppTree(bizAppIds);
		TreeView treeView = getView().getControl("treeviewap");
		treeView.setMulti(true);
		treeView.addNode(cloudTreeRoot);
		// Seeds the page cache with the whole source tree so later add, delete and upload steps
		// can look nodes up by id.
		CacheTreeManager.initCacheTreeManager(TREE_CACHE, getPageCache(), cloudTreeRoot);

		// With null ids this yields just the empty root with id ROOTNODE.
		TreeNode selectedTreeRoot = renderSelectTreeRoot(null);

		TreeView selectedTreeView = getView().getControl("selectedtree");
		selectedTreeView.addNode(selectedTreeRoot);
	}

	/**
	 * The push class PROJECT and the page id let the receiver route the message to this form;
	 * propValue stays null when none is given.
	 */
	private void doSendVSCode(String action, Map<String, Object> propValue) {
		PushContent pushContent = new PushContent();
		pushContent.setAction(action);
		pushContent.setPushClass(PROJECT);
		pushContent.setPageId(getView().getPageId());
		if (propValue != null)
			pushContent.setPropVaule(propValue);
		pushContent.pushMessage(getView());
	}

	@Override
	public void click(EventObject evt) {
        // Every click rechecks permission for the session and stops before any action when it is
        // missing.
        String session = (String)getView().getFormShowParameter().getCustomParam("session");
        if(!DevPortalPermissionUtil.hasViewPermission(session)){
            getView().showErrorNotification(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。",
                    "ProjectGuidPlugin_5",BOS_KINGSCRIPT_CONSOLE,new Object[0]));
            return;
        }

		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "create":
        {
            try {
                // IOException from publishing is rethrown unchecked, so the push is not sent when
                // it occurs.
                this.doSendVSCode("upload_script_metadata", uploadScriptMetadata());
            } catch (IOException excep) {
                throw new RuntimeException(excep.getMessage(), excep);
            }
            break;
        }
		case "btnadd": {
			TreeView tree = this.getView().getControl("treeviewap");
			List<Map<String, Object>> selectedNodes = tree.getTreeState().getSelectedNodes();
			if (!selectedNodes.isEmpty()) {
				addSelectedNode(selectedNodes);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择应用。", "ExportScriptMetadataPlugin_2",
						BOS_KINGSCRIPT_CONSOLE, new Object[0]));
			}
			break;
		}
		case "btndel": {
			CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
			TreeView selectedTreeView = getView().getControl("selectedtree");

			List<Map<String, Object>> selectedNodes = selectedTreeView.getTreeState().getSelectedNodes();
			// Collects only the ids actually removed; if the user picked only the root or nodes
			// whose isExists is true, the list stays empty and the tip is shown.
			List<String> treeNodeList = new ArrayList<>(10);
			if (!selectedNodes.isEmpty()) {
				for (Map<String, Object> node : selectedNodes) {
					String id = (String) node.get("id");
					CacheTree tree = cacheTreeManager.get(id);
					// The root and nodes whose isExists is true are never removed. Every other
					// chosen node is unflagged with the nodes below it and dropped from the view.
					if (!ROOTNODE.equals(id) && !tree.isExists()) {
						cacheTreeManager.unselect(id);
						treeNodeList.add(id);
					}
				}
			}
			if (treeNodeList.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择应用。", "ExportScriptMetadataPlugin_2",
						BOS_KINGSCRIPT_CONSOLE, new Object[0]));
			} else {
				selectedTreeView.deleteNodes(treeNodeList);
			}

			// Saved in both branches so unselect calls reach the page cache.
			cacheTreeManager.save();
			break;
		}
	}
	}

    /**
     * Keeps only marked nodes whose data is "ts" (script leaves) and groups them by parent id,
     * which is the app id; e.g. scripts a and b under app X and c under Y give {X:[a,b], Y:[c]},
     * so two publish calls. With nothing marked, or only apps marked, an empty map is returned and
     * still pushed.
     */
    private Map<String, Object> uploadScriptMetadata() throws IOException {
        CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
        List<CacheTree> selectedNodes = cacheTreeManager.getSelectedList();
        if(CollectionUtils.isEmpty(selectedNodes)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DownloadTsPlugin_08",
                    BOS_KINGSCRIPT_CONSOLE, new Object[0]));
            return new HashMap<>(1);
        }
        Map<String, List<CacheTree>> selectedNodesByApp = selectedNodes.stream()
                .filter(x -> "ts".equals(x.getData())).collect(Collectors.groupingBy(CacheTree::getParentId));
        if (MapUtils.isEmpty(selectedNodesByApp)) {
            return new HashMap<>(1);
        }

        Map<String, Object> result = new HashMap<>();
		uploadTs(selectedNodesByApp, result);

		// A property named "<tenant>_kingscript.dcs.autogit" decides "autoGit" for tenants with a
		// code. Boolean.getBoolean gives false when that property is absent. The shared flag is
		// left as it is for other callers.
		boolean autoGit = disable;
		RequestContext ctx = RequestContext.get();
		if (ctx != null) {
			String tenantCode = ctx.getTenantCode();
			if (tenantCode != null && !tenantCode.isEmpty()) {
				StringBuilder sb = new StringBuilder(tenantCode).append("_").append(DCS_AUTO_GIT);
				autoGit = Boolean.getBoolean(sb.toString());
			}
		}
		// The result carries "error", "uploadts" and "data" from uploadTs plus this "autoGit"
		// flag.
		result.put("autoGit",autoGit);
        return result;
    }

	/**
	 * 上传脚本
	 * @param selectedNodesByApp
	 * @param result
	 */
	private void uploadTs(Map<String, List<CacheTree>> selectedNodesByApp, Map<String, Object> result) throws IOException {
		// Each app is published separately with its number and script ids; a failed app records
		// "code - message" under "error" and is skipped without stopping the others.
		for (Map.Entry<String, List<CacheTree>> entry : selectedNodesByApp.entrySet()) {
			String appId = entry.getKey();
			List<CacheTree> nodes = entry.getValue();
			String appNumber = AppReader.getAppNumberById(appId);
			CustomApiResult<String> apiResult = publishService.publishXML(1, appNumber,
					nodes.stream().map(CacheTree::getId).collect(Collectors.toList()));
			if (!apiResult.isStatus()) {
				// The list is created on the first failure; the instanceof check guards the
				// unchecked cast.
				Object errors= result.computeIfAbsent("error", s -> new ArrayList<>());
				if(errors instanceof List){
					((List<String>) errors).add(apiResult.getErrorCode() + " - " + apiResult.getMessage());
				}

				continue;
			}

			List<String> scripts = nodes.stream().map(CacheTree::getId).collect(Collectors.toList());
			// Added to on each successful app, so it holds the ids of every app published.
			((List<String>) result.computeIfAbsent("uploadts", s -> new ArrayList<>())).addAll(scripts);

            // One data entry is added per successful app, in map iteration order.
            Object datas= result.computeIfAbsent("data", s -> new ArrayList<>());
            if(datas instanceof List){
				((List<String>) datas).add(apiResult.getData());
			}
		}
	}

	/**
	 * 上传插件
	 *
     * @param selectedNodesByApp
     * @param result
     */
	private void uploadDynplugin(Map<String, List<CacheTree>> selectedNodesByApp, Map<String, Object> result) {
		// Same pattern as uploadTs, but publishes each group through publishDynpluginXML and
		// records under "bind_error" and "bind_data", adding every returned string.
		for (Map.Entry<String, List<CacheTree>> entry : selectedNodesByApp.entrySet()) {
			String appId = entry.getKey();
			List<CacheTree> nodes = entry.getValue();
			CustomApiResult<List<String>> apiResult = publishService.publishDynpluginXML(nodes.stream()
					.map(CacheTree::getId).collect(Collectors.toList()));
			if (!apiResult.isStatus()) {
                Object errors= result.computeIfAbsent("bind_error", s -> new ArrayList<>());
                if(errors instanceof List){
					((List<String>) errors).add(apiResult.getErrorCode() + " - " + apiResult.getMessage());
				}

                continue;
            }
            Object datas= result.computeIfAbsent("bind_data", s -> new ArrayList<>());
            if(datas instanceof List){
				((List<String>) datas).addAll(apiResult.getData());
			}
		}
	}

	/**
	 * 已选节点操作
	 */
	private void addSelectedNode(List<Map<String, Object>> selectedNodes) {
		// For each chosen node, the node, its parent and its grandparent are marked in the cache
		// and added to the selected tree, so a chosen script brings its app and cloud along; a
		// parent is added again for each chosen child.
		List<TreeNode> treeNodeList = new ArrayList<>(10);
		CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());

		for (Map<String, Object> node : selectedNodes) {
			String id = (String) node.get("id");
			if (ROOTNODE.equals(id)) {
				continue;
			}

			Object parentNodeId = node.get("parentid");
			if (parentNodeId != null) {
				CacheTree parentNode = cacheTreeManager.get((String) parentNodeId);
				if (parentNode != null) {
					// The grandparent is found through the parent's "parentid" entry and may be
					// absent at the top levels.
					CacheTree topNode = cacheTreeManager.get((String) parentNode.get("parentid"));
					if (topNode != null) {
						topNode.setSelected(true);
						treeNodeList.add(topNode.toTreeNode());
					}
					parentNode.setSelected(true);
					treeNodeList.add(parentNode.toTreeNode());
				}
			}

			CacheTree cacheTree = cacheTreeManager.get(id);
			cacheTree.setSelected(true);
			// Built from the view's id, parent id and text rather than from the cache entry.
			TreeNode treeNode = new TreeNode((String) parentNodeId, (String) node.get("id"), (String) node.get("text"));
			treeNodeList.add(treeNode);
		}

		TreeView selectedTreeView = getView().getControl("selectedtree");
		selectedTreeView.addNodes(treeNodeList);
		selectedTreeView.checkNodes(treeNodeList);
		// Persists the marks so the search and shownum handlers can rebuild the selected tree from
		// them.
		cacheTreeManager.save();
	}

	private void pushWebsocketMessage(String content) {
		String session = (String) getView().getFormShowParameter().getCustomParam("session");
		// Sends the string to every page of the current session.
		PushMessage message = new PushMessage(PushMessageRange.Session, session, content);
		PushServiceHelper.push(message);
	}

	@Override
	public void doAction(PushContent content) {
		switch (content.getAction()) {
		case INIT: {
			boolean isProject = (boolean) content.getPropValue().get("isProject"); 
			if (isProject) {
				List<Map<String, Object>> list = (List<Map<String, Object>>) content.getPropValue().get("applist");
				String numbers[] = new String[list.size()];
				int i = 0;
				for (Map<String, Object> appMode : list) {
					// Each app map's "number" is collected in order, then mapped to an app id
					// through AppReader.
					numbers[i++] = (String) appMode.get("number");
				}
				// An empty app list leaves both trees unloaded and stores no ids.
				if (numbers.length > 0 ) {
	        		String[] bizAppIds = Arrays.stream(numbers).map(AppReader::getAppIdByNumber).toArray(String[]::new);
					putBizAppIds(bizAppIds);
	        		loadTreeData(bizAppIds);
	    		}
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Stored as JSON so getBizAppIds can rebuild the source tree on later requests; null is stored
	 * as an empty array.
	 */
	private void putBizAppIds(String[] bizAppIds) {
		if (bizAppIds == null)
			bizAppIds = new String[0];
		getPageCache().put("bizAppIds", SerializationUtils.toJsonString(bizAppIds));
	}

	private String[] getBizAppIds() {
		String bizAppIdStr = getPageCache().get("bizAppIds");
		// Gives an empty array when nothing was stored or parsing yields null, so callers never
		// see null.
		String[] bizAppIds = SerializationUtils.fromJsonString(bizAppIdStr, String[].class);
		if (bizAppIds == null)
			bizAppIds = new String[0];
		return bizAppIds;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Toggling "shownum" rebuilds the source tree from the services and the selected tree from
		// the cache, both numbered or not to match the new value.
		if (e.getProperty().getName().equals("shownum")) {
			TreeNode cloudTreeRoot = getCloudAndAppTree(getBizAppIds());
			
			TreeView treeView = getView().getControl("treeviewap");
			treeView.setMulti(true);
			treeView.deleteAllNodes();
			treeView.addNode(cloudTreeRoot);
			CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
			TreeNode selectTreeRoot = cacheTreeManager.getSelectedTreeNode(ROOTNODE,
					ResManager.loadKDString("已选", "ExportScriptMetadataPlugin_1",
							BOS_KINGSCRIPT_CONSOLE, new Object[0]));
			TreeViewUtil.convertTreeNodeTextWithNumber(selectTreeRoot, (boolean) getModel().getValue("shownum"));
			TreeView selectedtree = getView().getControl("selectedtree");
			selectedtree.deleteAllNodes();
			selectedtree.addNode(selectTreeRoot);
		}

	}
	/**
	 * 设置云和应用的树
	 * @param bizAppIds 应用id
	 */
	private TreeNode getCloudAndAppTree(String[] bizAppIds) {
		
		// Returns a root whose children are clouds whose children are apps; script leaves are then
		// appended under each app that has stored script paths.
		TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, bizAppIds, null, "app", false, true, true);
		if (treeRoot != null) {
			if ((boolean) getModel().getValue("shownum")) {
				TreeViewUtil.convertTreeNodeTextWithNumber(treeRoot);
			}
			treeRoot.setText(
					ResManager.loadKDString("全部", "ExportScriptMetadataPlugin_3",
					BOS_KINGSCRIPT_CONSOLE, new Object[0]));
			
			// Script paths keyed by app id, read through the page cache.
			Map<String, List<String>> scriptInfosByAppId = ScriptDBHelper.loadScriptPathByBizAppIdFromCache(getPageCache());
			
			List<TreeNode> cloudNodes = treeRoot.getChildren();
			for (TreeNode cloudNode : cloudNodes) {
				List<TreeNode> appNodes = cloudNode.getChildren();
				if (CollectionUtils.isEmpty(appNodes)) {
					continue;
				}
				for (TreeNode appNode : appNodes) {
					String nodeAppId = appNode.getId();
					List<String> scriptPaths = scriptInfosByAppId.get(nodeAppId);
					
					if (CollectionUtils.isEmpty(scriptPaths)) {
						continue;
					}
					
					for (String scriptPath: scriptPaths) {
						// Each script leaf uses the full path as id, its last segment as text, the
						// app id as parent id and "ts" as data, which uploadScriptMetadata filters
						// on.
						TreeNode tsNode = new TreeNode();
						tsNode.setId(scriptPath);
						tsNode.setText(convertSimpleScriptPath(scriptPath));
						tsNode.setParentid(nodeAppId);
						tsNode.setData("ts");
						appNode.addChild(tsNode);
					}
				}
			}
		}
		
		return treeRoot;		
	}
		
	/**
	 * Keeps the text after the last '/'; "a/b/c.ts" gives "c.ts", and a path without '/' gives
	 * lastIndexOf -1, so the whole string is kept.
	 */
	private String convertSimpleScriptPath(String scriptPath) {
		int lastSlashIndex = scriptPath.lastIndexOf('/');
		return scriptPath.substring(lastSlashIndex + 1);
	}
	
	/**
	 * Only the root's grandchildren are tested, with a case-sensitive contains; a child left
	 * without any is removed, while a child with no child list stays. E.g. searching "fi" keeps
	 * "fin" and drops "hr".
	 */
	private void filterTreeNode(TreeNode treeRoot, String searchText) {
		if (StringUtils.isNotBlank(searchText)) {			
			Iterator<TreeNode> iterator = treeRoot.getChildren().iterator();

			while (iterator.hasNext()) {
				List<TreeNode> appChild = iterator.next().getChildren();
				if (appChild != null) {
					appChild.removeIf(o -> {
						return !o.getText().contains(searchText);
					});
					// 如果应用下没有匹配的子节点，则移除应用
					if (appChild.size() == 0) {
						iterator.remove();
					}
				}
			}
		}
	}
	
	// 禁用所有应用
	private void disableAllNode(TreeNode treeNode) {
		// Recurses through the whole tree; nodes whose data is "app" are greyed out and cannot be
		// checked.
		if (treeNode != null && CollectionUtils.isNotEmpty(treeNode.getChildren())) {
			for (TreeNode child : treeNode.getChildren()) {
				if (child.getData().equals("app")) {
					child.setDisabled(true);
					//应用节点不允许选
					child.setCheckable(false);
				}
				disableAllNode(child);
			}
		}
	}





	// 渲染选中树
	private TreeNode renderSelectTreeRoot(String[] selectAppIds) {
		// 1、初始化已选树根节点
		TreeNode root = null;
		// With ids given, the tree comes from the services with app nodes disabled and optionally
		// numbered.
		if (selectAppIds != null && selectAppIds.length > 0) {
			// 2、有已选应用
			root = BizAppServiceHelp.getSubsysTree(null, selectAppIds, null, "app", false, true, true);

			// 循环遍历置灰应用节点
			if (root != null && CollectionUtils.isNotEmpty(root.getChildren())) {
				// 设置已选应用不可操作
				disableAllNode(root);
			}
			// 设置序号
			if ((boolean) getModel().getValue("shownum")) {
				TreeViewUtil.convertTreeNodeTextWithNumber(root);
			}
		}

		// Fallback when no ids were given or the service returned null.
		if (root == null) {
			root = new TreeNode("", ROOTNODE, 
					ResManager.loadKDString("已选", "ExportScriptMetadataPlugin_1",
					BOS_KINGSCRIPT_CONSOLE, new Object[0]));
		}

		root.setIsOpened(true);
		// The id is forced to ROOTNODE so the add and delete handlers can recognise and skip the
		// root.
		root.setId(ROOTNODE);
		root.setText(ResManager.loadKDString("已选", "ExportScriptMetadataPlugin_1",
				BOS_KINGSCRIPT_CONSOLE, new Object[0]));
		return root;
	}


}
