/*
 * Holds tree node fields in a map under the keys "id", "text", "parentid" and "data", along with
 * "exists" and "select" flags stored as "1" or "0". toTreeNode turns it into a platform TreeNode.
 */
package kd.bos.kingscript.vscode;

import java.security.InvalidParameterException;
import java.util.HashMap;

import kd.bos.entity.tree.TreeNode;

/**
 * 缓存用的树节点对象，可转换为TreeNode
 **/
public class CacheTree extends HashMap<String, Object> {

  public CacheTree() {
    super();
  }

  public CacheTree(String id, String text, String parentId, Object data) {
    put("id", id);
    put("text", text);
    put("parentid", parentId);
    put("data", data);
  }

  public void setExists(boolean exists) {
    put("exists", exists ? "1" : "0");
  }

  public void setSelected(boolean selected) {
    // A node flagged as existing cannot be deselected, and trying throws
    // InvalidParameterException. Selecting is always allowed.
    if (!selected && isExists()) {
      throw new InvalidParameterException("exists node can't by cancell selected");
    }
    put("select", selected ? "1" : "0");
  }

  public boolean isSelected() {
    return "1".equals(get("select"));
  }

  public boolean isExists() {
    return "1".equals(get("exists"));
  }

  public String getId() {
    return (String) get("id");
  }

  public String getText() {
    return (String) get("text");
  }

  public void setText(String text) {
    put("text", text);
  }

  public String getParentId() {
    return (String) get("parentid");
  }

  public kd.bos.entity.tree.TreeNode toTreeNode() {
    // Only parent id, id, text and data carry over. The exists and select flags are dropped.
    final kd.bos.entity.tree.TreeNode treeNode = new kd.bos.entity.tree.TreeNode(getParentId(), getId(), getText());
    treeNode.setData(getData());
    return treeNode;
  }

  public Object getData() {
    return get("data");
  }
}
