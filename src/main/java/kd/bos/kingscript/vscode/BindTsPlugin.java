/*
 * Shows a cloud, application and form tree next to a grid of the script plugins bound to the
 * focused form, and handles binding them. On new data it pushes a "get_applist" request, and
 * doAction builds the tree from the application numbers it carries, caching it as JSON in the page
 * cache under "treeCache". Forms under an application are queried only when that node is clicked
 * or expanded. Clicking a form node refills the grid from stored bindings, while modal child forms
 * return new plugins or an operation code through closedCallBack. Operations first check
 * permission and the focused node, then hand the form id and selected rows over through the
 * operation's options.
 */
package kd.bos.kingscript.vscode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.dynplugin.DynPlugin;
import kd.bos.service.dynplugin.DynPluginBind;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.dynplugin.DynamicPluginServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

/**
 * 脚本绑定插件
 **/
public class BindTsPlugin extends AbstractFormPlugin implements ItemClickListener, TreeNodeClickListener, TreeNodeQueryListener, IvsCodeListener, SearchEnterListener {

  private static final Log LOG = LogFactory.getLog(BindTsPlugin.class);
  /**
   * Resource project name passed to ResManager.loadKDString for every localized message in this
   * class.
   */
  private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";
  /**
   * Serves both as the key of the clickable control that opens the operation picker and as the
   * grid field holding a binding's operation key.
   */
  private static final String KEY_OPERATION = "opcode";

  @Override
  public void registerListener(EventObject e) {
    TreeView treeView = this.getView().getControl("treeviewap");
    treeView.addTreeNodeClickListener(this);
    treeView.addTreeNodeQueryListener(this);
    this.addItemClickListeners("bind", "unbind", "dynamicbind", "optoolbar");
    this.addClickListeners(KEY_OPERATION);
  }

  /**
   * The tree is not built here: the push only asks for the application list, and the tree is
   * rendered later, when doAction receives the "get_applist" reply. The page id lets that reply
   * reach this view.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    PushContent pushContent = new PushContent();
    pushContent.setAction("get_applist");
    pushContent.setPushClass("BindPlugin");
    pushContent.setPageId(this.getView().getPageId());
    pushContent.pushMessage(this.getView());
  }

  /**
   * Later handlers read the tree back from "treeCache" rather than from the control, so every
   * change to the tree must also rewrite this cache.
   */
  private void renderTree(Set<String> appNumbers) {
    TreeNode cloudTreeRoot = getCloudAndAppTree(appNumbers);
    TreeView treeView = this.getView().getControl("treeviewap");
    treeView.setMulti(false); //禁用多选
    treeView.addNode(cloudTreeRoot);
    //缓存树结构，供节点点击和展开时使用
    this.getPageCache().put("treeCache", SerializationUtils.toJsonString(cloudTreeRoot));
  }

  @Override
  public void click(EventObject evt) {
    String key = ((Control) evt.getSource()).getKey();
    switch (key) {
      case KEY_OPERATION: {
        TreeView treeView = this.getControl("treeviewap");
        Map<String, Object> focusNodeMap = treeView.getTreeState().getFocusNode();
        EntryGrid entryGrid = this.getControl("entryentity");
        int focusRow = entryGrid.getEntryState().getFocusRow();
        // A focused grid row (-1 means none) and a focused tree node are both required, otherwise
        // the click does nothing.
        if (focusRow != -1 && !focusNodeMap.isEmpty()) {
          Object nodeText = focusNodeMap.get("text");
          if (nodeText != null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_vsselectop");
            // A form node's text is "name(number)": the number in its last brackets is passed as entityId.
            String text = (String) nodeText;
            // For example, with the text "Order(ab_1)", the substring starts just after the last
            // '(' and stops before the final character, giving "ab_1".
            parameter.setCustomParam("entityId", text.substring(text.lastIndexOf('(') + 1, text.length() - 1));
            // The action id "bos_vsselectop" is what closedCallBack switches on to write the
            // chosen operation back.
            parameter.setCloseCallBack(new CloseCallBack(this, "bos_vsselectop"));
            this.getView().showForm(parameter);
          }
        }
        break;
      }
      default:
        break;
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    // Only the "bind" item key is acted on here.
    String key = evt.getItemKey();
    if ("bind".equals(key)) {
      TreeView treeView = this.getControl("treeviewap");
      Map<String, Object> focusNodeMap = treeView.getTreeState().getFocusNode();
      if (focusNodeMap == null || focusNodeMap.isEmpty()) {
        this.getView().showTipNotification(ResManager.loadKDString("请选择要绑定的表单", "BindTsPlugin_1", BOS_KINGSCRIPT_CONSOLE));
        return;
      }
      // For a form node, the parent id is the application id that getChildrenMapByAppIds assigned
      // to it.
      String focusApp = (String) focusNodeMap.get("parentid");
      String focusForm = (String) focusNodeMap.get("id");
      TreeNode treeNodeRoot = this.getTreeNodeRoot();
      // The focused id must be a "formNode" in the cached tree. The cache must already exist,
      // since requireNonNull throws when getTreeNodeRoot returns null.
      if (StringUtils.isBlank(focusForm) || Objects.requireNonNull(treeNodeRoot).getTreeNode(focusForm) == null
          || !"formNode".equals(treeNodeRoot.getTreeNode(focusForm).getType())) {
        this.getView().showTipNotification(ResManager.loadKDString("请选择要绑定的表单", "BindTsPlugin_1", BOS_KINGSCRIPT_CONSOLE));
        return;
      }
      FormShowParameter formShowParameter = new FormShowParameter();
      formShowParameter.setFormId("bos_vsbindplugin");
      formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
      formShowParameter.setCustomParam("curapp", focusApp);
      formShowParameter.setCustomParam("formid", focusForm);
      // The collection returned by this dialog is appended to the grid in closedCallBack.
      formShowParameter.setCloseCallBack(new CloseCallBack(this, "bos_vsbindplugin"));
      this.getView().showForm(formShowParameter);
    }

  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    // A null return value is ignored for both actions.
    if (e.getReturnData() == null) {
      return;
    }
    String actionId = e.getActionId();
    switch (actionId) {
      case "bos_vsselectop":
        Map<String, Object> ruleMap = (Map<String, Object>) e.getReturnData();
        if (ruleMap.get(SelectOpPlugin.SELOPERATEPAGE_RETURNDATA) != null) {
          EntryGrid entryGrid = this.getControl("entryentity");
          int focusRow = entryGrid.getEntryState().getFocusRow();
          // The focused row is read again at close time, so the operation lands in whichever row
          // is focused when the dialog closes.
          this.getModel().setValue(KEY_OPERATION, ruleMap.get(SelectOpPlugin.SELOPERATEPAGE_RETURNDATA), focusRow);
        }
        break;
      case "bos_vsbindplugin":
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) e.getReturnData();
        // This uses the overload that appends rows, not the one that reloads the grid by form id.
        fillTable(dynamicObjects);
        break;
      default:
        break;
    }
  }

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);
    // The "session" custom parameter decides permission. Without view permission the form is not
    // opened and the message is shown.
    String session = (String) e.getFormShowParameter().getCustomParam("session");
    if (!DevPortalPermissionUtil.hasViewPermission(session)) {
      e.setCancel(true);
      e.setCancelMessage(
        ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。","ProjectGuidPlugin_5",BOS_KINGSCRIPT_CONSOLE));
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    // The same permission check runs before every operation, so a page that is already open cannot
    // act without it.
    String session = (String) this.getView().getFormShowParameter().getCustomParam("session");
    if (!DevPortalPermissionUtil.hasViewPermission(session)) {
      this.getView().showErrorNotification(
        ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。","ProjectGuidPlugin_5",BOS_KINGSCRIPT_CONSOLE));
      args.setCancel(true);
      return;
    }
    FormOperate formOperate = (FormOperate) args.getSource();
    formOperate.getOperateKey();
    // isFormNode also stores "curapp" and "formid" into the operation options, so this check must
    // come before the operation runs.
    if (!isFormNode(formOperate)) {
      args.setCancel(true);
      return;
    }
    int[] selectRows = ((EntryGrid) this.getControl("entryentity")).getSelectRows();
    if (selectRows.length == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("没有选中数据，请选择数据。", "BindTsPlugin_2", BOS_KINGSCRIPT_CONSOLE));
      args.setCancel(true);
      return;
    }
    // The selected row indexes reach the operation as a JSON string in the "selectrows" variable.
    formOperate.getOption().setVariableValue("selectrows", SerializationUtils.toJsonString(selectRows));
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    FormOperate formOperate = (FormOperate) args.getSource();
    String opKey = formOperate.getOperateKey();
    if ("bind".equals(opKey) || "unbind".equals(opKey)) {
      if (isFormNode(formOperate)) {
        // isFormNode runs again here, which re-reads the focused node and rewrites "formid", so
        // the grid reloads for the form focused now.
        fillTable(formOperate.getOption().getVariableValue("formid"));
      }
    }
    if ("dynamicbind".equals(opKey)) {
      OperateOption option = formOperate.getOption();
      // Only an explicit "false" counts as failure. A missing "bindresult" variable is treated as
      // success.
      if (option.containsVariable("bindresult") && "false".equals(option.getVariableValue("bindresult"))) {
        String failMsg = formOperate.getOption().getVariableValue("failmsg");
        //展示失败的原因
        this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，失败原因 %s", "BindTsPlugin_4", BOS_KINGSCRIPT_CONSOLE), failMsg));
      } else {
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BindTsPlugin_3", BOS_KINGSCRIPT_CONSOLE));
        if (isFormNode(formOperate)) {
          fillTable(formOperate.getOption().getVariableValue("formid"));
        }
      }
    }
  }

  private TreeNode getCloudAndAppTree(Set<String> bizAppNumbers) {
    List<String> bizAppIdList = new ArrayList<>();
    if (!bizAppNumbers.isEmpty()) {
      // Application numbers are converted to ids. If no number resolves, bizAppIds stays null
      // rather than becoming an empty array.
      List<DynamicObject> apps = AppUtils.getApps(new QFilter[]{new QFilter("number", "in", bizAppNumbers)}, false);
      for (DynamicObject dynamicObject : apps) {
        bizAppIdList.add(dynamicObject.getString("id"));
      }
    }
    String[] bizAppIds = null;
    if (!bizAppIdList.isEmpty()) {
      bizAppIds = bizAppIdList.toArray(new String[0]);
    }
    TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, bizAppIds, null, "app", false, true, true);
    //平台-应用树结构，应用下的表单节点先不加载，待展开时再加载
    for (TreeNode cloudNode : treeRoot.getChildren()) {
      for (TreeNode appNode : cloudNode.getChildren()) {
        // Every application node starts with an empty child list, which is what lets click and
        // expand detect and fill it later.
        appNode.setChildren(new ArrayList<>(0));
      }
    }
    return treeRoot;
  }

  /**
   * Returns null before the tree is first rendered. Each call deserializes a new copy, so edits to
   * it last only if written back to "treeCache".
   */
  private TreeNode getTreeNodeRoot() {
    String cache = this.getPageCache().get("treeCache");
    if (StringUtils.isBlank(cache)) {
      return null;
    }
    return SerializationUtils.fromJsonString(cache, TreeNode.class);
  }

  @Override
  public void queryTreeNodeChildren(TreeNodeEvent evt) {
    TreeView tree = (TreeView) evt.getSource();
    String nodeId = (String) evt.getNodeId();
    TreeNode treeNodeRoot = this.getTreeNodeRoot();
    if (treeNodeRoot == null) {
      return;
    }
    TreeNode node = treeNodeRoot.getTreeNode(nodeId, 5);
    if (node == null) {
      return;
    }
    Set<String> loadedAppSet = getLoadedAppSet();//查询是否已经加载过节点
    String data = String.valueOf(node.getData());
    // Node data equal to "app" marks an application node. The expand path loads its forms when the
    // application is not in the loaded set.
    if (StringUtils.equals(String.valueOf(data), "app") && !loadedAppSet.contains(nodeId)) {
      String appId = node.getId();
      Map<String, List<TreeNode>> childrenMap = getChildrenMapByAppIds(new Object[]{appId});
      // An application with no forms gets an empty list, so its node is updated with no children
      // instead of keeping stale ones.
      node.setChildren(childrenMap.getOrDefault(appId, new ArrayList<>(0)));
      // Unlike treeNodeClick, this path does not add the application to "LOADED_APP_ID_SET", so a
      // later click or expand of it queries again.
      this.getPageCache().put("treeCache", SerializationUtils.toJsonString(treeNodeRoot));
      tree.updateNode(node);
      tree.expand(nodeId);
      return;
    }
    tree.expand(nodeId);
  }

  @Override
  public void treeNodeClick(TreeNodeEvent evt) {
    String nodeId = evt.getNodeId().toString();
    TreeNode treeNodeRoot = this.getTreeNodeRoot();
    if (treeNodeRoot != null) {
      Set<String> loadedAppSet = getLoadedAppSet();
      TreeNode currNode = treeNodeRoot.getTreeNode(nodeId);
      // currNode is dereferenced without a null check, so the clicked id must exist in the cached
      // tree.
      if (StringUtils.equals(String.valueOf(currNode.getData()), "app")) {
        // "curapp" is only recorded on application nodes, while isFormNode records it from the
        // focused form's parent id.
        this.getPageCache().put("curapp", currNode.getId());//记录应用id
        if (!loadedAppSet.contains(currNode.getId())) {
          String appId = currNode.getId();
          Map<String, List<TreeNode>> childrenMap = getChildrenMapByAppIds(new Object[]{appId});
          currNode.setChildren(childrenMap.getOrDefault(appId, new ArrayList<>(0)));
          //更新缓存存储的树结构
          this.getPageCache().put("treeCache", SerializationUtils.toJsonString(treeNodeRoot));
          TreeView tree = this.getView().getControl("treeviewap");
          //刷前端树的对应节点
          tree.updateNode(currNode);
          loadedAppSet.add(currNode.getId());
          // The set is written back as JSON so that later clicks on the same application skip the
          // query.
          this.getPageCache().put("LOADED_APP_ID_SET", SerializationUtils.toJsonString(loadedAppSet));
        }
      }
      if (StringUtils.equals(String.valueOf(currNode.getType()), "formNode")) {
        this.getPageCache().put("curform", currNode.getId());
      }
      // Form nodes built by getChildrenMapByAppIds carry no data, so String.valueOf gives "null",
      // which matches neither "app" nor "cloud", and the grid is filled for that form's id.
      if (!StringUtils.equals(String.valueOf(currNode.getData()), "app") && !StringUtils.equals(String.valueOf(currNode.getData()), "cloud")) {
        fillTable(nodeId);
      }
    }
  }

  /**
   * The grid is cleared first, so the rows are replaced, not merged. If no bindings match, the
   * grid stays empty and nothing is hidden.
   */
  private void fillTable(String nodeId) {
    //加载表单绑定的插件并重新填充表格
    DynPluginBind bind = new DynPluginBind();
    bind.setObjecttype(nodeId);
    DynPlugin dynPlugin = new DynPlugin();
    dynPlugin.setEventmethod("ALL");
    // Bindings are matched by object type equal to the node id, with the event method set to
    // "ALL".
    List<DynamicObject> dynPlugins = DynamicPluginServiceHelper.loadDynPluginBind(dynPlugin, bind);
    IDataModel model = this.getModel();
    model.deleteEntryData("entryentity");
    if (!dynPlugins.isEmpty()) {
      // The returned row keys are used for every setValue call, so values land in the rows just
      // created.
      int[] rowKeys = model.batchCreateNewEntryRow("entryentity", dynPlugins.size());
      int row = 0;
      for (DynamicObject dyPlugin : dynPlugins) {
        // Plugin number, description and interface type come from the referenced "dynplugin"
        // object. The binding id, operation key and enable flag come from the binding row itself.
        DynamicObject ksPlugin = dyPlugin.getDynamicObject("dynplugin");
        model.setValue("dybindid", dyPlugin.get("id"), rowKeys[row]);
        model.setValue("plugin", ksPlugin.get("number"), rowKeys[row]);
        model.setValue("plugindesc", ksPlugin.getString("plugindesc"), rowKeys[row]);
        model.setValue("plugintype", ksPlugin.get("interfacetype"), rowKeys[row]);
        model.setValue(KEY_OPERATION, dyPlugin.getString("operationkey"), rowKeys[row]);
        model.setValue("enable", dyPlugin.get("enable"), rowKeys[row]);
        row++;
      }
      if (row > 0) {
        // The bind and unbind items are only shown here. No path in this class hides them again.
        this.getView().setVisible(true, "bind", "unbind");
      }
    }
  }

  /**
   * Appends without clearing. New rows are assumed to sit right after the existing ones: with 3
   * existing rows and 2 returned, values go to rows 3 and 4.
   */
  private void fillTable(DynamicObjectCollection dynamicObjects) {
    int size = dynamicObjects.size();
    if (size != 0) {
      IDataModel model = this.getModel();
      int length = model.getEntryEntity("entryentity").size();
      model.batchCreateNewEntryRow("entryentity", size);
      int row = 0;
      for (DynamicObject dyPlugin : dynamicObjects) {
        model.setValue("plugin", dyPlugin.get("plugin"), length + row);
        // Appended rows get "1" for type and enable, while the binding id and the operation key
        // stay empty until set elsewhere.
        model.setValue("plugintype", "1", length + row);
        model.setValue("enable", "1", length + row);
        row++;
      }
    }
  }

  private Set<String> getLoadedAppSet() {
    // When no set is cached, an empty LinkedHashSet with initial capacity 16 is returned.
    Set<String> loadedAppSet = new LinkedHashSet<>(16);
    String loadAppIdSetJson = this.getPageCache().get("LOADED_APP_ID_SET");
    if (StringUtils.isNotBlank(loadAppIdSetJson)) {
      loadedAppSet = SerializationUtils.fromJsonString(loadAppIdSetJson, Set.class);
    }
    return loadedAppSet;
  }

  /**
   * 按应用id 查出所属的表单树，基于SQL查询
   */
  private Map<String, List<TreeNode>> getChildrenMapByAppIds(Object[] appIds) {
    // Empty or null input returns an empty map without querying.
    if (appIds == null || appIds.length == 0) {
      return new HashMap<>(0);
    }
    SqlBuilder sqlBuilder = new SqlBuilder();
    // Selects the form designs of the given applications that are not templates and have a base,
    // bill or dynamic form model. The language filter on the left-joined name table drops forms
    // without a name row in the current request language.
    sqlBuilder.append("select t.FID, t.FBIZAPPID,t.FNUMBER, tl.FNAME, tp.fmasterid from T_META_FORMDESIGN as t ")
      .append("left join T_META_FORMDESIGN_L as tl on t.FID=tl.FID ")
      .append("left join t_meta_bizapp as tp on  t.fbizappid = tp.fid ")
      //  只查非模板的基础资料、单据和动态表单
      .append(" where (").appendIn("t.fbizappid", appIds).append(")")
      .append(" and t.FISTEMPLATE = '0' and tl.FLOCALEID='" + RequestContext.get().getLang().name() + "' and ")
      .append("t.FMODELTYPE in ('BaseFormModel','BillFormModel','DynamicFormModel')");
    String sqlStrEntityId;
    // 去除黑名单表单
    sqlStrEntityId = RunModeServiceHelper.getEntityNumFromBlacklist();
    // Blacklisted entity ids are appended as a raw "not in" list, and an empty result skips this
    // clause.
    if (StringUtils.isNotEmpty(sqlStrEntityId)) {
      sqlBuilder.append(" and t.FID not in (" + sqlStrEntityId + ")");
    }
    ResultSetHandler<Map<String, List<TreeNode>>> action = rs -> {
      Map<String, List<TreeNode>> appNodesMap = new HashMap<>(16);
      while (rs.next()) {
        String fid = rs.getString(1);
        String bizAppId = rs.getString(2);
        // Rows with a blank FID are skipped. A null name becomes "", giving the text "(number)".
        if (StringUtils.isBlank(fid)) {
          continue;
        }
        TreeNode node = new TreeNode();
        String number = rs.getString(3);
        String name = rs.getString(4) == null ? "" : rs.getString(4);
        // This "name(number)" text is what click() parses to get the entity id.
        node.setText(name + "(" + number + ")");
        //为节点填充应用id
        node.setParentid(bizAppId);
        node.setId(fid);
        node.setType("formNode");
        // The list is fetched or created and then put back, so the first row of each application
        // creates its list.
        List<TreeNode> treeNodes = appNodesMap.getOrDefault(node.getParentid(), new ArrayList<>(10));
        treeNodes.add(node);
        appNodesMap.put(node.getParentid(), treeNodes);
      }
      for (Map.Entry<String, List<TreeNode>> entry : appNodesMap.entrySet()) {
        List<TreeNode> treeNodes = entry.getValue();
        // Sorting by text and then id keeps the order stable when two forms share the same text.
        treeNodes.sort(Comparator.comparing(TreeNode::getText).thenComparing(TreeNode::getId));
      }
      return appNodesMap;
    };
    return DB.query(DBRoute.meta, sqlBuilder, action);
  }

  @Override
  public void doAction(PushContent pushContent) {
    // Only "get_applist" is handled. Other actions are ignored.
    switch (pushContent.getAction()) {
      case "get_applist":
        this.extractAppNumber(pushContent.getPropValue());
        break;
      default:
        break;
    }
  }

  private void extractAppNumber(Map<String, Object> appParam) {
    // A null or empty parameter returns without rendering the tree at all. A missing "appinfo"
    // still renders the tree with an empty number set.
    if (appParam == null || appParam.isEmpty()) {
      return;
    }
    Set<String> appNumberSet = new HashSet<>();
    Object appList = appParam.get("appinfo");
    if (appList != null) {
      for (Map<String, String> app : (List<Map<String, String>>) appList) {
        appNumberSet.add(app.get("number"));
      }
    }
    renderTree(appNumberSet);
  }

  @Override
  public void search(SearchEnterEvent evt) {
    // Reads the event source and does nothing else.
    evt.getSource();
  }

  /**
   * Shows a tip and returns false unless the focused node is a form in the cached tree. On success
   * it writes "curapp" and "formid" into the operation options and "curapp" into the page cache,
   * so every call overwrites these values.
   */
  private boolean isFormNode(FormOperate formOperate) {
    TreeView treeView = this.getControl("treeviewap");
    Map<String, Object> focusNodeMap = treeView.getTreeState().getFocusNode();
    if (focusNodeMap == null || focusNodeMap.isEmpty()) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要绑定的表单", "BindTsPlugin_1", BOS_KINGSCRIPT_CONSOLE));
      return false;
    }
    String focusApp = (String) focusNodeMap.get("parentid");
    String focusForm = (String) focusNodeMap.get("id");
    TreeNode treeNodeRoot = this.getTreeNodeRoot();
    if (StringUtils.isBlank(focusForm) || Objects.requireNonNull(treeNodeRoot).getTreeNode(focusForm) == null
      || !"formNode".equals(treeNodeRoot.getTreeNode(focusForm).getType())) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要绑定的表单", "BindTsPlugin_1", BOS_KINGSCRIPT_CONSOLE));
      return false;
    }
    formOperate.getOption().setVariableValue("curapp", focusApp);
    this.getPageCache().put("curapp", focusApp);
    formOperate.getOption().setVariableValue("formid", focusForm);
    return true;
  }
}
