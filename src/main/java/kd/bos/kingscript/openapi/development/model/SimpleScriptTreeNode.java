/*
 * Converts a platform TreeNode hierarchy into a serializable tree of id, label, level and
 * nodeData. The root is level 1, its children are level 2 and their children are level 3. The ids
 * of the level-3 nodes are looked up as bizapp records, and each record's number is stored as that
 * node's nodeData. A non-empty followAppIds set drops level-3 nodes whose number is outside it,
 * and any level-2 node left without kept children is dropped too.
 */
package kd.bos.kingscript.openapi.development.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SimpleScriptTreeNode implements Serializable {

    private String id;

    private String label;

    private String nodeData;

    private String level;

    protected List<SimpleScriptTreeNode> children = new LinkedList<>();

    /**
     * Levels are stored as strings, so the root gets "1" and its children are built with level 2.
     */
    public static SimpleScriptTreeNode convertFromTreeNode(TreeNode treeNode, Set<String> followAppIds) {
        Set<String> appIds = collectionAppIdsByTreeNode(treeNode);
        Map<String, String> appNumByIdsContent = buildAppNumbersMap(appIds);

        SimpleScriptTreeNode rootNode = new SimpleScriptTreeNode();
        rootNode.label = treeNode.getText();
        rootNode.id = treeNode.getId();
        int level = 1;
        rootNode.level = level + "";
        recursionChildNode(appNumByIdsContent, followAppIds, rootNode, treeNode, level + 1);
        return rootNode;
    }

    /**
     * Only the grandchildren of the root are collected, which are exactly the nodes that get level
     * 3 later; duplicate ids collapse in the set.
     */
    private static Set<String> collectionAppIdsByTreeNode(TreeNode treeNode) {
        Set<String> appIds = new HashSet<>();
        List<TreeNode> cloudTreeNodes = treeNode.getChildren();
        if(CollectionUtils.isEmpty(cloudTreeNodes)) {
            return appIds;
        }
        for(TreeNode cloudTreeNode : cloudTreeNodes) {
            List<TreeNode> appTreeNodes = cloudTreeNode.getChildren();
            if(CollectionUtils.isNotEmpty(appTreeNodes)) {
                appIds.addAll(appTreeNodes.stream().map(TreeNode::getId).collect(Collectors.toList()));
            }
        }
        return appIds;
    }

    /**
     * Loads bos_devportal_bizapp rows with only the primary key and number property, keyed by the
     * primary key as a string; no rows gives an empty map.
     */
    private static Map<String, String> buildAppNumbersMap(Set<String> appIds) {
        BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType("bos_devportal_bizapp");

        // 声明取数范围
        Set<String> properties = new HashSet<>();
        properties.add(dataEntityType.getPrimaryKey().getName());
        properties.add(dataEntityType.getNumberProperty());

        // 子实体类型，只包含指定的属性
        EntityType subEntityType = dataEntityType.getSubEntityType(properties);

        DynamicObject[] datas = BusinessDataServiceHelper.load(appIds.toArray(new Object[0]), subEntityType);
        if(datas == null || datas.length == 0) {
            return new HashMap<>(1);
        }
        Map<String, String> result = new HashMap<>(datas.length);
        for(DynamicObject data : datas) {
            result.put(data.getPkValue().toString(), data.getString("number"));
        }
        return result;
    }


    /**
     * Returns null when the tree node has no children. Otherwise it returns every node created
     * that passed the level-3 filter, including level-2 nodes that were not attached. Each node is
     * attached to parentNode only after its own subtree is built.
     */
    private static List<SimpleScriptTreeNode> recursionChildNode(Map<String, String> appNumByIdsContent, Set<String> followAppIds, SimpleScriptTreeNode parentNode, TreeNode parentTreeNode, int level) {
        if(CollectionUtils.isEmpty(parentTreeNode.getChildren())) {
            return null;
        }
        List<SimpleScriptTreeNode> childNodes =  new ArrayList<>(parentTreeNode.getChildren().size());
        for(TreeNode tmpNode : parentTreeNode.getChildren()) {
            SimpleScriptTreeNode node = new SimpleScriptTreeNode();
            node.label = tmpNode.getText();
            node.id = tmpNode.getId();
            node.level = level + "";
            if(level == 3) {
                String appNumber = appNumByIdsContent.get(node.id);
                if(StringUtils.isNotBlank(appNumber)) {
                    node.nodeData =appNumber;
                }
                // For example, with followAppIds {A}, a level-2 node whose apps are numbered A and
                // B keeps only A. A level-2 node whose only app is B loses it and is then dropped.
                // Apps without a number always pass.
                if(CollectionUtils.isNotEmpty(followAppIds) && StringUtils.isNotBlank(node.nodeData) && !followAppIds.contains(node.nodeData)) {
                    continue;
                }
            }

            childNodes.add(node);
            List<SimpleScriptTreeNode> _childNodes = recursionChildNode(appNumByIdsContent, followAppIds, node, tmpNode, level + 1);
            // A level-2 node is attached only if its recursion returned kept children, so a null
            // or empty list drops it. Nodes at other levels are always attached.
            if(level == 2 && !CollectionUtils.isNotEmpty(_childNodes)) {
                continue;
            }
            parentNode.addChild(node);
        }
        return childNodes;
    }

    private void addChild(SimpleScriptTreeNode scriptTreeNode) {
        children.add(scriptTreeNode);
    }


    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public List<SimpleScriptTreeNode> getChildren() {
        return children;
    }

    public String getNodeData() {
        return nodeData;
    }

    public String getLevel() {
        return level;
    }
}
