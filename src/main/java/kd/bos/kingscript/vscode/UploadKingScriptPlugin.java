/*
 * Lets a user compare locally sent TypeScript files with the scripts stored for each business app
 * and upload the chosen differences. afterBindData pushes a "get_filelist" request, and doAction
 * handles the reply: it maps clouds to apps, keeps the files that sit under src/cloud/app, marks
 * each one add, update, unchange or delete against ScriptService.compareScripts, renders a tree
 * and enables the upload button. The page cache links the steps: generateCloudAppMap stores
 * "cloudnumberid" and "appnumberid" for renderTree, and renderTree stores "treenode" for
 * uploadScript and propertyChanged. Clicking btnok uploads the selected tree nodes app by app and
 * then requests a fresh list.
 */
package kd.bos.kingscript.vscode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kingscript.openapi.development.ScriptService;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.util.CollectionUtils;
import kd.sdk.kingscript.exception.ScriptException;

/**
 * 上传console插件
 *
 */
public class UploadKingScriptPlugin extends AbstractFormPlugin implements TabSelectListener,IvsCodeListener{

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";
    /**
     * Action name that doAction answers only by re-enabling the upload button.
     */
    private static final String VSCODE_FINISHED = "VSCodeFinished";

    /**
     * Clicks on these three keys reach click, where only "btnok" and "refresh" do anything;
     * "btncancel" falls to the default branch. The tab listener is registered, but tabSelected is
     * empty.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btncancel","btnok","refresh");
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * The first "get_filelist" push starts the load cycle that ends in doAction. The listbox gets
     * a single localized item.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.push("get_filelist");
        Listbox listboxap =  getView().getControl("listboxap");
        ListboxItem item = new ListboxItem();
        item.setContent(ResManager.loadKDString("上传脚本", "UploadKingScriptPlugin_0", BOS_KINGSCRIPT_CONSOLE));
        List<ListboxItem> list = new ArrayList<>(16);
        list.add(item);
        listboxap.addItems(list);
    }

    /**
     * The order of steps matters: generateCloudAppMap fills the page-cache id maps that renderTree
     * reads, and compareAndUploadScript only sets types on the TsFile objects and adds delete
     * entries, which renderTree then turns into nodes. It uploads nothing. Actions other than
     * these two are ignored.
     */
    @Override
    public void doAction(PushContent pushContent) {
        if ("get_filelist".equals(pushContent.getAction())){
            //云应用
            Object appObjects = pushContent.getPropValue().get("appinfo");
            Map<String, Map<String, AppInfo>> cloudAppMap = generateCloudAppMap(appObjects);
            //ts文件
            Object fileObject = pushContent.getPropValue().get("fileinfo");
            Map<String, Map<String, Map<String, TsFile>>> filteredFilesMap = this.filterFileByPath(cloudAppMap, fileObject);
            //比较所有脚本，判断是否需要更新
            compareAndUploadScript(filteredFilesMap);
            //渲染树形
            renderTree(filteredFilesMap);
            //开启按钮
            enableUploadButton();
        }else if (VSCODE_FINISHED.equals(pushContent.getAction())) {
            //开启按钮
            enableUploadButton();
        }
    }


    /**
     * 推送消息
     */
    private void push(String action){
        // Builds a message that carries the action, the fixed push class and this page's id, and
        // sends it through the view. doAction handles the same action names.
        PushContent pushContent = new PushContent();
        pushContent.setAction(action);
        pushContent.setPushClass("UploadKingScript");
        pushContent.setPageId(this.getView().getPageId());
        pushContent.pushMessage(this.getView());
    }

    /**
     * The permission check on the session custom parameter runs on every click; without permission
     * only an error is shown. For btnok the button is disabled before uploading and is re-enabled
     * by the "get_filelist" reply that follows, even when uploadScript returned early.
     */
    public void click(EventObject evt) {
        String session = (String)getView().getFormShowParameter().getCustomParam("session");
        if(!DevPortalPermissionUtil.hasViewPermission(session)){
            getView().showErrorNotification(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "ProjectGuidPlugin_5", BOS_KINGSCRIPT_CONSOLE));
            return;
        }
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                disableUploadButton();
                uploadScript();
                this.push("get_filelist");
                return;
            case "refresh":
                this.push("get_filelist");
                return;
			default:
				return;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
    }

    /**
     * Rebuilds the tree from the cached "treenode" copy, not from the live control. renderTree
     * caches it before converting node texts, so each toggle converts a clean copy. Before the
     * first render the cache is empty and nothing happens.
     */
    @Override
	public void propertyChanged(PropertyChangedArgs e){
		String propName = e.getProperty().getName();

		if("shownum".equals(propName)){
            Boolean showNum = (Boolean)this.getModel().getValue("shownum");
            TreeNode treeNode = this.renderCacheTree();
            if (treeNode != null) {
                TreeViewUtil.convertTreeNodeTextWithNumber(treeNode,showNum);
                this.updateTreeView(treeNode);
            }
		}
    }

    /**
     * 上传脚本
     * 首先获取所有选择节点，然后根据选择的节点的父节点的 树节点类型区分 应用和应用下的文件，然后根据应用节点的文件节点的类型区分文件的操作（新增、更新、删除）
     * 最后进行上传操作。
     */
    private void uploadScript() {
        //代表申请上传的文件数量
        int successNumber = 0;

        // Only the ids of the selected nodes are taken from the control. Type and content are read
        // from the cached tree, where renderTree stored them as node type and node data.
        TreeView treeView = getView().getControl("treeviewap");
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        if (CollectionUtils.isEmpty(selectedNodes)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DownloadTsPlugin_08", BOS_KINGSCRIPT_CONSOLE));
            return;
        }
        List<String> selectNodeId = new ArrayList<>(selectedNodes.size());
        for (Map<String, Object> node : selectedNodes) {
            selectNodeId.add((String) node.get("id"));
        }
        String treeNodeCache = this.getPageCache().get("treenode");
        TreeNode treeNodes = SerializationUtils.fromJsonString(treeNodeCache, TreeNode.class);

        //每个item代表一个应用，包含新增、删除、更新项
        Map<String,Map<String,Object>> allAppFiles = new HashMap<>();
        // One selected id missing from the cached tree aborts the whole upload before anything is
        // pushed.
        for (String nodeId : selectNodeId) {
            TreeNode treeNode =  treeNodes.getTreeNode(nodeId);
            if (treeNode == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DownloadTsPlugin_08", BOS_KINGSCRIPT_CONSOLE));
                return;
            }
            // The root node and the cloud nodes, whose parent is "rootNode", are skipped here.
            // Folder nodes carry no type, so they add no script below.
            if ("rootNode".equals(nodeId) || "rootNode".equals(treeNode.getParentid()) || "folder".equals(treeNode.getType())) {
                continue;
            }
            // App nodes carry the data "app" from renderTree. Selecting one only creates an empty
            // bucket, so that app is still pushed but adds nothing to the count.
            if ("app".equals(treeNode.getData())) {
                Map<String,Object> singleAppFiles = allAppFiles.get(nodeId);
                if (singleAppFiles == null) {
                    singleAppFiles = new HashMap<>();
                    singleAppFiles.put("addScripts",new HashMap<>());
                    singleAppFiles.put("updateScripts",new HashMap<>());
                    singleAppFiles.put("deleteScripts",new ArrayList<>());
                    allAppFiles.put(nodeId, singleAppFiles);
                }
                continue;
            }
           
            // File node ids are the full script path, and folder ids extend the app id, e.g.
            // "main/c1/a1/util/x.ts" has parent appId + "/util", whose parent is appId. The walk
            // climbs until it reaches a node with data "app", meets a missing parent, or cycleTime
            // exceeds 20.
            TreeNode currentParentNode = treeNodes.getTreeNode(treeNode.getParentid());
            String appId = "";
            int cycleTime = 0;
            while(!"app".equals(currentParentNode.getData())){
                cycleTime++;
                currentParentNode = treeNodes.getTreeNode(currentParentNode.getParentid());
                if (currentParentNode == null || cycleTime>20) {
                 	break;
                 }
            }
            // When the walk ended on a missing parent, the file is skipped silently.
            if (currentParentNode != null) {
            	 appId = currentParentNode.getId();
            	 Map<String,Object> singleAppFiles = allAppFiles.get(appId);
                 if (singleAppFiles == null) {
                     singleAppFiles = new HashMap<>();
                     singleAppFiles.put("addScripts",new HashMap<>());
                     singleAppFiles.put("updateScripts",new HashMap<>());
                     singleAppFiles.put("deleteScripts",new ArrayList<>());
                     allAppFiles.put(appId, singleAppFiles);
                 }
                 Map<String,String> addScriptMap = (Map<String, String>) singleAppFiles.get("addScripts");
                 Map<String,String> updateScriptMap = (Map<String, String>) singleAppFiles.get("updateScripts");
                 List<String> deleteScriptList = (List<String>) singleAppFiles.get("deleteScripts");
                 // renderTree never adds "unchange" files to the tree, so the types seen here are
                 // "add", "update" and "delete". A delete sends only the path, while add and
                 // update also send the raw content stored as node data.
                 Object type = treeNode.getType();
                 if (type != null) {
                     switch ((String)type) {
                         case "delete":
                             deleteScriptList.add(nodeId);
                             break;
                         case "update":
                             updateScriptMap.put(nodeId,(String)treeNode.getData());
                             break;
                         case "add":
                             addScriptMap.put(nodeId,(String)treeNode.getData());
                             break;
                         default:
                     }
                 }
            }
           
        }
        // Pushes one app per call, with each map keyed by that single app id. The user action is
        // recorded before the push. A ScriptException shows its message and stops the loop, so
        // apps pushed earlier stay pushed and no success message appears.
        ScriptService scriptService = (ScriptService)ServiceFactory.getService("ScriptService");
        for (Map.Entry<String, Map<String,Object>> entry : allAppFiles.entrySet()) {
            String appId = entry.getKey();
            Map<String, Object> value = entry.getValue();
            Map<String,String> addScripts = (Map<String,String>)value.get("addScripts");
            Map<String,String> updateScripts = (Map<String,String>)value.get("updateScripts");
            List<String> deleteScripts = (List<String>)entry.getValue().get("deleteScripts");

            Map<String, Map<String,String>> addScriptsMap = new HashMap<>();
            addScriptsMap.put(appId, addScripts);
            Map<String, Map<String,String>> updateScriptsMap = new HashMap<>();
            updateScriptsMap.put(appId, updateScripts);
            Map<String, List<String>> deleteScriptsMap = new HashMap<>();
            deleteScriptsMap.put(appId, deleteScripts);

            VsCodeUtil.recordUserAction((String)getView().getFormShowParameter().getCustomParam("session"),addScripts,updateScripts,deleteScripts);
            try {
                scriptService.doPushScripts(addScriptsMap, updateScriptsMap, deleteScriptsMap);
            } catch (ScriptException e) {
                getView().showErrorNotification(e.getMessage());
                return;
            }
            // The count grows only after a push succeeds, e.g. 2 adds, 1 update and 0 deletes add
            // 3.
            successNumber += addScripts.size() + updateScripts.size() + deleteScripts.size();
        }
        // A count of zero, such as when only app nodes were selected, shows the same tip as an
        // empty selection.
        if (successNumber > 0) {
            getView().showSuccessNotification(ResManager.loadKDString("上传成功（%s个文件）。", "UploadKingScriptPlugin_5", BOS_KINGSCRIPT_CONSOLE,successNumber));
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DownloadTsPlugin_08", BOS_KINGSCRIPT_CONSOLE));
        }
    }
    /**
     * 生成云和应用的映射关系
     */
    @SuppressWarnings("unchecked")
	private Map<String, Map<String, AppInfo>> generateCloudAppMap(Object appObjects) {
        // A non-list payload returns an empty map and leaves the cached id maps from any earlier
        // load untouched.
        if (!(appObjects instanceof List)) {
            return Collections.emptyMap();
        }
        List<Map<String, String>> applist = (List<Map<String, String>>)appObjects;
        Set<String> allCloudNumber = new HashSet<>(applist.size());
        Set<String> allAppNumber= new HashSet<>(applist.size());
        Map<String, Map<String, AppInfo>> cloudappMap = new HashMap<>();

        // Entries without a cloud number are dropped. A cloud whose entry has no app number still
        // gets an empty inner map. For a duplicate cloud and app number pair, the first name is
        // kept.
        for (Map<String, String> app : applist) {
            String cloudNumber = app.get("cloudnumber");
            if(StringUtils.isBlank(cloudNumber)) {
                continue;
            }
            allCloudNumber.add(cloudNumber);
            Map<String, AppInfo> cloudApps = cloudappMap.computeIfAbsent(cloudNumber, k->{return new HashMap<>();});
            String number = app.get("number");
            if (StringUtils.isBlank(number)) {
                continue;
            }

            allAppNumber.add(number);
            AppInfo appInfo = cloudApps.get(number);
            if (appInfo == null) {
                appInfo = new AppInfo();
                appInfo.setCloudnumber(cloudNumber);
                appInfo.setNumber(number);
                appInfo.setName(app.get("name"));
                cloudApps.put(number, appInfo);
            }
        }
        // Ids are looked up for all numbers at once and cached as JSON for renderTree. Numbers
        // with no matching record are absent from the maps.
        Map<String, String> cloudNumberId = loadIdByNumber("bos_devportal_bizcloud", allCloudNumber);
        this.getPageCache().put("cloudnumberid",SerializationUtils.toJsonString(cloudNumberId));

        Map<String, String> appNumberId = loadIdByNumber("bos_devportal_bizapp", allAppNumber);
        this.getPageCache().put("appnumberid",SerializationUtils.toJsonString(appNumberId));

        return cloudappMap;
    }
    
    /**
     * Reads only id and number for every record whose number is in the set, and converts both to
     * strings. If two records share a number, the later one wins.
     */
    private Map<String, String> loadIdByNumber(String formId, Set<String> numbers) {
        Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(formId, "id, number", new QFilter[]{new QFilter("number", "in", numbers)});
        Map<String, String> numberIdMap = new HashMap<>(result.size());
        for (DynamicObject dynamicObject : result.values()) {
            numberIdMap.put(dynamicObject.getString("number"), dynamicObject.getString("id"));
        }
        return numberIdMap;
    }

    /**
     * Cancels opening the form, with a message, when the session lacks dev portal view permission;
     * click repeats the same check.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String session = (String)e.getFormShowParameter().getCustomParam("session");
        if(!DevPortalPermissionUtil.hasViewPermission(session)){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "ProjectGuidPlugin_5", BOS_KINGSCRIPT_CONSOLE));
            return;
        }
    }

    
    /**
     * 过滤文件所在的路径，且保证该路径为云-应用，既从所有符合要求的文件夹过滤出ts文件的集合
     */
    @SuppressWarnings("unchecked")
	private Map<String, Map<String, Map<String, TsFile>>> filterFileByPath(Map<String, Map<String, AppInfo>> cloudAppMap, Object fileObject) {
    	// Expects a list of maps, each with a "fileName" entry. The cloud and app numbers come
    	// from the path, not from the map.
    	if (!(fileObject instanceof List)) {
            return Collections.emptyMap();
        }
        List<Map<String, String>> filesMap = (List<Map<String, String>>)fileObject;
        Map<String, Map<String, Map<String, TsFile>>> cloudAppFileMap = new HashMap<>();
        for (Map<String, String> file : filesMap) {
            String fileName = file.get("fileName");
            String newFileName = fileName.replace("\\","/");
            String[] dirs = newFileName.split("/");
            int index = -1;
            // Uses the last "src" segment that has a segment after it; index points at the start
            // of that next segment, even when its text also stands earlier in the path. Example:
            // "C:\main\src\main\c1\a1\x.ts" gives "main/c1/a1/x.ts".
            for (int i=0; i< dirs.length; i++) {
                if ("src".equals(dirs[i]) && i +1 < dirs.length) {
                    index = String.join("/", List.of(dirs).subList(0, i + 1)).length() + 1;
                }
            }
            if (index == -1) {
                continue;
            }
            // scriptPath starts at the segment after src, so filePath[0] is that segment, [1] the
            // cloud number and [2] the app number. E.g. "main/c1/a1/x.ts" gives cloud "c1" and app
            // "a1". A path needs more than three segments, because "main/c1/a1" alone is dropped.
            String scriptPath = newFileName.substring(index);
            String[] filePath = scriptPath.split("/");
            if (filePath.length > 2) {
                String cloudNumber = filePath[1];
                // Files whose cloud or app number was not in the app list are dropped, so only
                // known apps reach the tree.
                Map<String, AppInfo> cloud = cloudAppMap.get(cloudNumber);
                if (cloud == null || cloud.isEmpty()) {
                    continue;
                }
                String appNumber = filePath[2];
                AppInfo app = cloud.get(appNumber);
                if (app == null) {
                    continue;
                }
                Map<String, Map<String, TsFile>> appFileMap = cloudAppFileMap.computeIfAbsent(cloudNumber, k->new HashMap<>());
                Map<String, TsFile> fileMap = appFileMap.computeIfAbsent(appNumber, k->new HashMap<>());
                // scriptPath is the key that compareAndUploadScript matches against the server's
                // names. A repeated path keeps its first TsFile.
                TsFile fileInfo = fileMap.get(scriptPath);
                if (fileInfo == null) {
                    fileInfo = new TsFile(file);
                    fileMap.put(scriptPath, fileInfo);
                }
            }
        }
        return cloudAppFileMap;
    }
    /**
     * 比较脚本是否需要更新
     */
    private void compareAndUploadScript(Map<String, Map<String, Map<String, TsFile>>> filteredFilesMap) {
    	// For each app, calls compareScripts with 0, the app number and an empty list, and reads
    	// the result as a map from script path to stored content.
    	ScriptService scriptService = (ScriptService)ServiceFactory.getService("ScriptService");
    	//所有云
        for (Map<String, Map<String, TsFile>> singleCloudMap: filteredFilesMap.values()) {
        	//单个云下所有应用
            for (Iterator<Map.Entry<String, Map<String, TsFile>>> iterator = singleCloudMap.entrySet().iterator(); iterator.hasNext();) {
                // The explicit iterator lets a failed app be removed while looping, so it drops
                // out of the tree and cannot be uploaded.
                Map.Entry<String, Map<String, TsFile>> entry = iterator.next();
                String appNumber = entry.getKey();
                Map<String, TsFile> fileInOneApp = entry.getValue();
                //应用下的所有文件
                CustomApiResult<Map<String, String>> apiResult = scriptService.compareScripts(0, appNumber, new ArrayList<>());
                if (apiResult.isStatus()) {
                   //api返回的数据
                   Map<String,String> data = apiResult.getData();
                   //遍历本地文件
                   for (Map.Entry<String,TsFile> singleFile : fileInOneApp.entrySet()) {
                       String fileName = singleFile.getKey();
                       TsFile tsFile = singleFile.getValue();
                       //若不存在，则为需要新增的文件
                       if (!data.containsKey(fileName)) {
                           tsFile.setType("add");
                           continue;
                       }
                       // Matching uses getContent, while renderTree puts getRawContent into the
                       // node for upload. E.g. a local "x.ts" absent from data becomes "add", a
                       // present but different one "update", and an equal one "unchange".
                       String content = tsFile.getContent();
                       //若存在但内容不同，则为需要更新的文件
                       if (!data.get(fileName).equals(content)) {
                           tsFile.setType("update");
                           continue;
                       }
                       tsFile.setType("unchange");
                   }
                   // This is a live view of fileInOneApp, so the delete entries added below join
                   // it. The loop walks data's keys, so the additions do not disturb it.
                   Set<String> allFileNamesInCurrentApp = fileInOneApp.keySet();
                   //还需要判断是否存在删除的文件，判断依据为：返回的映射中存在，但是本地文件中不存在，则为需要删除的文件
                   for (String tsFileName : data.keySet()) {
                       if (!allFileNamesInCurrentApp.contains(tsFileName)) {
                           //设置文件类型
                           TsFile tsFile = new TsFile(tsFileName, "delete");
                           fileInOneApp.put(tsFileName,tsFile);
                       }
                   }
                } else {
                    // Only this app is skipped; the others in the cloud are still compared and
                    // shown.
                    getView().showTipNotification(String.format(ResManager.loadKDString("获取%s应用的文件信息失败，不能提交该应用的文件。", "UploadKingScriptPlugin_1", BOS_KINGSCRIPT_CONSOLE), appNumber));
                    iterator.remove();
                }
            } 
        }

    }


    /**
     * 渲染树形
     */
    private void renderTree(Map<String, Map<String, Map<String, TsFile>>> filteredFilesMap) {
        // The root id "rootNode" is the id that uploadScript skips and updateTreeView expands.
        TreeNode rootNode = new TreeNode("", "rootNode", ResManager.loadKDString("业务云", "UploadKingScriptPlugin_2", BOS_KINGSCRIPT_CONSOLE));
        //本次加载所有的云id
        String cloudNumberId = this.getPageCache().get("cloudnumberid");
        //本次加载所有的应用id
        String appNumberId = this.getPageCache().get("appnumberid");
        Map<String,String> cloudNumberIdMap = StringUtils.isNotBlank(cloudNumberId) ? (Map<String,String>)SerializationUtils.fromJsonString(cloudNumberId, Map.class) : Collections.emptyMap();
        Map<String,String> appNumberIdMap = StringUtils.isNotBlank(cloudNumberId) ? (Map<String,String>)SerializationUtils.fromJsonString(appNumberId, Map.class) : Collections.emptyMap();
        for (Map.Entry<String,Map<String,Map<String,TsFile>>> singleCloud : filteredFilesMap.entrySet() ) {
            String cloudNumber = singleCloud.getKey();
            String cloudId = cloudNumberIdMap.get(cloudNumber);
            // A missing id shows a tip and returns before the tree is cached or shown, so the
            // control and "treenode" keep their earlier state.
            if (StringUtils.isBlank(cloudId)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("编码为%s的云id为空", "UploadKingScriptPlugin_3", BOS_KINGSCRIPT_CONSOLE),cloudNumber));
                return;
            }
            //单个云树节点
            TreeNode cloudNode = new TreeNode("rootNode",cloudId,cloudNumber,"cloud");
            //每个云树节点都添加在根节点下面
            rootNode.addChild(cloudNode);
            cloudNode.setIsOpened(true);
            cloudNode.setExpend(true);
            //单个云下全部应用
            Map<String,Map<String,TsFile>> allAppInOneCloud = singleCloud.getValue();
            for (Map.Entry<String,Map<String,TsFile>> singleApp : allAppInOneCloud.entrySet()) {
                String appNumber = singleApp.getKey();
                String appId = appNumberIdMap.get(appNumber);
                //单个应用下的所有文件
                Map<String, TsFile> allTsFilesInOneApp = singleApp.getValue();
                if (StringUtils.isBlank(appId)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("编码为%s的应用id为空", "UploadKingScriptPlugin_4", BOS_KINGSCRIPT_CONSOLE),appNumber));
                    return;
                }
                // App nodes carry the data "app", which uploadScript looks for when grouping files
                // by app.
                TreeNode appNode = new TreeNode(cloudNumber, appId, appNumber,"app");
                //每个应用树节点都添加在对应的云树节点下面
                cloudNode.addChild(appNode);
                appNode.setExpend(true);
                appNode.setIsOpened(true);
                //取出应用下绑定的类名
                Set<String> allClassNameInOneApp = getAllDynDefinitionByAppId(appId);
                
                //遍历每个应用下的所有文件
                for (Map.Entry<String,TsFile> tsfile : allTsFilesInOneApp.entrySet()) {
                    //文件路径
                    String tsFileName = tsfile.getKey();
                    TsFile tsFileValue = tsfile.getValue();
                    //nodepath:[xxx,cloudnumber,appnumber,...]
                    String[] paths = tsFileName.split("/");
                    
                    // Each loop pass extends parentId by one segment, e.g. appId, then appId +
                    // "/util", matching the folder ids built below.
                    String parentId = appId;
                    //由应用目录之后开始构建目录树
                    for (int i=3 ; i<paths.length; i++) {
                        String content = paths[i];
                        if (content.endsWith(".ts")) {
                            TreeNode fileNode = new TreeNode(parentId,tsFileName,paths[paths.length-1]);
                            String type = tsFileValue.getType();
                            if (allClassNameInOneApp.contains(tsFileName) && "delete".equals(type)) {
                                fileNode.setDisabled(true);
                                fileNode.setColor(getColorByType("binded"));
                            } else {
                                fileNode.setColor(getColorByType(type));
                            }
                            fileNode.setExpend(true);
                            fileNode.setIsOpened(true);
                            //若是文件，为叶子节点
                            fileNode.setLeaf(true);
                            fileNode.setType(type);
                            // Unchanged files get no node, but their folders were already created
                            // on earlier passes, so such folders can appear without files.
                            if ("unchange".equals(type)) {
                                continue;
                            }
                            // The raw content placed in data is what uploadScript sends for add
                            // and update.
                            fileNode.setData(tsFileValue.getRawContent());
                            rootNode.getTreeNode(parentId).addChild(fileNode);
                        } else {
                            // Folder ids are the parent's id plus "/" and the name, e.g. "util" right
                            // under the app gives appId + "/util"; parentId below follows the same
                            // rule so children attach to that node.
                            String id = parentId + "/" + content;
                            TreeNode folderNode = rootNode.getTreeNode(id);
                            if (folderNode == null) {
                                folderNode = new TreeNode(parentId,id,content);
                                //若不是文件，则不为叶子节点
                                folderNode.setLeaf(false);
                                rootNode.getTreeNode(parentId).addChild(folderNode);
                            }
                        }
                        parentId = parentId + "/" + content;
                    }
                }
            }
        }
        // Cached before the number conversion, so uploadScript and propertyChanged read node texts
        // without numbers. The view is then shown with numbers on, whatever the "shownum" value
        // is.
        this.getPageCache().put("treenode", SerializationUtils.toJsonString(rootNode));
        TreeViewUtil.convertTreeNodeTextWithNumber(rootNode,true);
        updateTreeView(rootNode);
    }

    /**
     * Collects the number of every bos_dynplugin record whose eventmethod is "ALL" and whose
     * bizapp is this app.
     */
    private Set<String> getAllDynDefinitionByAppId(String appId) {
        Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("bos_dynplugin", new QFilter[]{new QFilter("eventmethod", "=", "ALL"),new QFilter("bizapp", "=", appId)});
        Set<String> classNames = new HashSet<>(10);
        for (DynamicObject dynamicObject : result.values()) {
            classNames.add(dynamicObject.getString("number"));
        }
        return classNames;
    }

    /**
     * Replaces every node in the control, turns on multi-select for uploadScript, and expands the
     * "rootNode" node.
     */
    private void updateTreeView(TreeNode treeNode) {
        TreeView selectedTreeView = this.getView().getControl("treeviewap");
        selectedTreeView.deleteAllNodes();
        selectedTreeView.addNode(treeNode);
        selectedTreeView.setMulti(true);
        selectedTreeView.expand("rootNode");
        this.getView().updateView("treeviewap");
    }
    
    /**
     * Returns null when nothing is cached. Each call deserializes a fresh copy, so changing it
     * never alters the cache.
     */
    private TreeNode renderCacheTree() {
        String treeNodeStr = this.getPageCache().get("treenode");
        TreeNode treeNode = null;
        if (StringUtils.isNotBlank(treeNodeStr)) {
            treeNode = SerializationUtils.fromJsonString(treeNodeStr, TreeNode.class);
        }
        return treeNode;
    }

    /**
     * A blank type and "binded" both fall to the initial color. "unchange" and any other type
     * share one color.
     */
    private String getColorByType(String type) {
        String color = "#701df0";
        if (StringUtils.isBlank(type)) {
            return color;
        }
        switch (type) {
            case "add":
                color = "#1BA854";
                break;
            case "delete":
                color = "#FF0000";
                break;
            case "update":
                color = "#FF8A00";
                break;
            case "unchange":
                color = "#999999";
                break;
            default:
                color = "#999999";
                break;
        }
        return color;
    } 
    
    /**
     * Called from doAction for both actions, so every completed list reload re-enables uploading.
     */
    private void enableUploadButton() {
        this.getView().setEnable(Boolean.TRUE, "btnok");
    }

    /**
     * Called only in click, before uploadScript runs, to block a second upload until the list
     * reload re-enables the button.
     */
    private void disableUploadButton() {
        this.getView().setEnable(Boolean.FALSE, "btnok");
    }
}
