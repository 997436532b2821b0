/* Stand-in for the host platform's tree node: a plain (Jackson-serializable) bean with its children. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private String id;
	private String parentid;
	private String text;
	private String type;
	private Object data;
	private String color;
	private Boolean isOpened;
	private boolean checkable = true;
	private boolean disabled;
	private boolean expend;
	private boolean leaf;
	private List<TreeNode> children;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public TreeNode(String parentid, String id, String text, Object data) {
		this(parentid, id, text);
		this.data = data;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	/** This node or a descendant with that id, or null. */
	public TreeNode getTreeNode(String nodeId) {
		return getTreeNode(nodeId, Integer.MAX_VALUE);
	}

	/** This node or a descendant at most depth levels below it with that id, or null. */
	public TreeNode getTreeNode(String nodeId, int depth) {
		if (nodeId != null && nodeId.equals(id)) {
			return this;
		}
		if (children == null || depth <= 0) {
			return null;
		}
		for (TreeNode child : children) {
			TreeNode found = child.getTreeNode(nodeId, depth - 1);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The nodes from a child of this node down to the descendant with that id; empty when none. */
	public List<TreeNode> getChildPath(String nodeId) {
		List<TreeNode> path = new ArrayList<>();
		if (children != null) {
			for (TreeNode child : children) {
				if (child.getTreeNode(nodeId) != null) {
					path.add(child);
					path.addAll(child.getChildPath(nodeId));
					break;
				}
			}
		}
		return path;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Boolean getIsOpened() {
		return isOpened;
	}

	public void setIsOpened(Boolean isOpened) {
		this.isOpened = isOpened;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isExpend() {
		return expend;
	}

	public void setExpend(boolean expend) {
		this.expend = expend;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}
}
