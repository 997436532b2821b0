/*
 * Builds the business cloud/application tree for the script console. buildTree first fills the
 * app-to-master maps from all business apps while appMasterIds is empty. In runtime mode it
 * returns the subsystem tree from the app service. Otherwise it links cloud and app records into a
 * root, cloud, app hierarchy and then prunes apps through mergeExtApp using those maps. The maps
 * are instance state shared by buildAppMasterIdMap and mergeExtApp, so the merge depends on them
 * being filled first.
 */
package kd.bos.kingscript.console.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.CollectionUtils;

/**
 *
 * 树节点服务
 *
 */
public class KingScriptTreeViewHelper {

  private TreeNode rootNode;
  /**
   * Maps each app id to its master app id; an app that is not an extension maps to itself.
   */
  private Map<String, String> appMasterIds = new HashMap<>();
  /**
   * Maps each master id to every loaded app id resolving to it, including the master's own id when
   * the master is loaded.
   */
  private Map<String, List<String>> appExtIds = new HashMap<>();

  /** 是否运行期 */
  private boolean runtime = true;

  public TreeNode getRootNode() {
    return rootNode;
  }

  public void setRootNode(TreeNode rootNode) {
    this.rootNode = rootNode;
  }

  public Map<String, String> getAppMasterIds() {
    return appMasterIds;
  }

  public Map<String, List<String>> getAppExtIds() {
    return appExtIds;
  }

  public boolean isRuntime() {
    return runtime;
  }

  public void setRuntime(boolean runtime) {
    this.runtime = runtime;
  }

  public TreeNode buildTree() {
    if (appMasterIds.isEmpty()) {
      buildAppMasterIdMap();
    }
    // The runtime tree is returned as the service builds it, without the extension merge.
    if (isRuntime()) {
      rootNode = BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "app");
      return rootNode;
    } else {
      // The merge must run after the design nodes are linked, because it walks cloud children.
      rootNode = buildDesignTreeNodes();
      rootNode = mergeExtApp(rootNode);
      return rootNode;
    }
  }

  /**
   * 移除没有子节点的子节点
   *
   * @param node 节点
   */
  private void removeNullChildNode(TreeNode node) {
    // Checks direct children only: a child whose own children list is null or empty is dropped,
    // and deeper levels are untouched.
    if (node.getChildren() != null) {

      node.getChildren().removeIf(childNode -> CollectionUtils.isEmpty(childNode.getChildren()));
    }
  }

  /**
   * 合并扩展应用
   *
   * @param root 树
   * @return 处理后的树
   */
  private TreeNode mergeExtApp(TreeNode root) {
    List<TreeNode> clouds = root.getChildren();

    if (clouds == null) {
      return root;
    }

    if (root.getChildren() == null || root.getChildren().isEmpty()) {
      return root;
    }

    for (Iterator<TreeNode> cloudIterator = root.getChildren().iterator();
        cloudIterator.hasNext(); ) {
      TreeNode cloudNode = cloudIterator.next();
      if (cloudNode.getChildren() != null && !cloudNode.getChildren().isEmpty()) {
        // Apps are removed through the iterator so the child list can shrink during the loop.
        for (Iterator<TreeNode> appIterator = cloudNode.getChildren().iterator();
            appIterator.hasNext(); ) {
          TreeNode appNode = appIterator.next();
          // An app id absent from the map yields null, which counts as blank and removes the node.
          String masterId = getAppMasterIds().get(appNode.getId());

          // 应用非正常情况(没有主应用，直接移除掉)
          if (StringUtils.isBlank(masterId)) {
            appIterator.remove();
            continue;
          }

          // 是扩展应用
          if (!StringUtils.equals(appNode.getId(), masterId)) {
            // 主应用已在该云下时移除扩展应用
            if (!cloudNode.getChildPath(masterId).isEmpty()) {
              // An extension whose master is not found under the same cloud stays in the tree.
              appIterator.remove();
            }
          }
        }
      }
    }

    return root;
  }

  /** 构建主应用Map */
  private void buildAppMasterIdMap() {

    appMasterIds = new HashMap<>();
    appExtIds = new HashMap<>();

    DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();

    for (DynamicObject app : allApps) {

      String type = app.getString("type");

      String id = app.getString("id");

      String masterId = id;
      // Type "2" marks an extension whose master comes from masterid. For example, app A of
      // another type gives A→A and appExtIds[A]=[A]; app B of type "2" with masterid A then gives
      // B→A and appExtIds[A]=[A,B].
      if (StringUtils.equals("2", type)) {
        masterId = app.getString("masterid");
      }

      appMasterIds.put(id, masterId);

      if (!appExtIds.containsKey(masterId)) {
        appExtIds.put(masterId, new ArrayList<>());
      }

      appExtIds.get(masterId).add(id);
    }
  }

  /**
   * 构建设计期树形结构
   *
   * @return 根节点
   */
  private TreeNode buildDesignTreeNodes() {
    TreeNode root = new TreeNode();

    root.setId("0");
    root.setText(ResManager.loadKDString("业务云", "BizAppTreeBuilder_0", "bos-botp-formplugin"));
    root.setParentid("");
    root.setIsOpened(true);

    // Clouds and apps share one id-keyed map, so an app with the same id as a cloud replaces it.
    Map<String, TreeNode> allNodes = new HashMap<>(16);
    // 构造两层树形结构
    List<TreeNode> cloudList = getCloudData();
    for (TreeNode node : cloudList) {
      allNodes.put(node.getId(), node);
    }

    List<TreeNode> appList = getAppData();
    for (TreeNode node : appList) {
      allNodes.put(node.getId(), node);
    }

    // 根据已有的父亲孩子关系设置树节点关系
    for (TreeNode node : allNodes.values()) {

      // The root "0" is not in the map, so clouds attach to root, as does any app whose bizcloud
      // names no loaded cloud; child order follows HashMap iteration.
      TreeNode parentNode = allNodes.get(node.getParentid());
      if (parentNode != null) {
        parentNode.addChild(node);
      } else {
        root.addChild(node);
      }
    }

    return root;
  }

  private List<TreeNode> getCloudData() {

    List<TreeNode> cloudNode = new ArrayList<>();
    DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
    for (DynamicObject cloud : clouds) {
      TreeNode node = new TreeNode();
      String nodeID = cloud.getString("id");
      node.setText(cloud.getString("name"));
      node.setParentid("0");
      node.setId(nodeID);
      cloudNode.add(node);
    }

    return cloudNode;
  }

  private List<TreeNode> getAppData() {

    List<TreeNode> appNode = new ArrayList<>();
    DynamicObjectCollection apps = BizAppServiceHelp.getAllBizApps();
    for (DynamicObject app : apps) {
      TreeNode node = new TreeNode();
      String parentId = app.getString("bizcloud");
      String nodeID = app.getString("id");
      node.setId(nodeID);
      node.setParentid(parentId);
      node.setText(app.getString("name"));
      appNode.add(node);
    }

    return appNode;
  }
}
