/* Stand-in for the host platform's tree view control: the nodes shown, checked, focused and expanded, and its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
	private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
	private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
	private final List<TreeNode> roots = new ArrayList<>();
	private final Set<String> checked = new LinkedHashSet<>();
	private final Set<String> expanded = new LinkedHashSet<>();
	private String focusId;
	private boolean multi;

	/** What the client reports of the tree: the focused node and the checked (selected) nodes, as maps. */
	public class TreeState {
		public Map<String, Object> getFocusNode() {
			TreeNode node = getNode(focusId);
			return node == null ? new HashMap<>() : toMap(node);
		}

		public List<Map<String, Object>> getSelectedNodes() {
			List<Map<String, Object>> nodes = new ArrayList<>();
			for (String id : checked) {
				TreeNode node = getNode(id);
				if (node != null) {
					nodes.add(toMap(node));
				}
			}
			return nodes;
		}
	}

	private static Map<String, Object> toMap(TreeNode node) {
		Map<String, Object> map = new HashMap<>();
		map.put("id", node.getId());
		map.put("parentid", node.getParentid());
		map.put("text", node.getText());
		map.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
		return map;
	}

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		clickListeners.add(listener);
	}

	public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
		queryListeners.add(listener);
	}

	public TreeState getTreeState() {
		return new TreeState();
	}

	public void setMulti(boolean multi) {
		this.multi = multi;
	}

	/** Adds the node under its parent when the parent is shown, else as a root; a shown id is left as it is. */
	public void addNode(TreeNode node) {
		if (getNode(node.getId()) != null) {
			return;
		}
		TreeNode parent = getNode(node.getParentid());
		if (parent != null) {
			parent.addChild(node);
		} else {
			roots.add(node);
		}
	}

	public void addNodes(List<TreeNode> nodes) {
		for (TreeNode node : nodes) {
			addNode(node);
		}
	}

	/** Replaces the shown node of the same id (with its children). */
	public void updateNode(TreeNode node) {
		List<TreeNode> siblings = siblingsOf(node.getId());
		if (siblings != null) {
			for (int i = 0; i < siblings.size(); i++) {
				if (node.getId().equals(siblings.get(i).getId())) {
					siblings.set(i, node);
				}
			}
		}
	}

	public void deleteNode(String nodeId) {
		List<TreeNode> siblings = siblingsOf(nodeId);
		if (siblings != null) {
			siblings.removeIf(n -> nodeId.equals(n.getId()));
		}
		checked.removeIf(id -> getNode(id) == null);
		if (getNode(focusId) == null) {
			focusId = null;
		}
	}

	public void deleteNodes(List<String> nodeIds) {
		for (String nodeId : nodeIds) {
			deleteNode(nodeId);
		}
	}

	public void deleteAllNodes() {
		roots.clear();
		checked.clear();
		expanded.clear();
		focusId = null;
	}

	public void expand(String nodeId) {
		expanded.add(nodeId);
	}

	public void focusNode(TreeNode node) {
		focusId = node.getId();
	}

	public void checkNodes(List<TreeNode> nodes) {
		for (TreeNode node : nodes) {
			checked.add(node.getId());
		}
	}

	private List<TreeNode> siblingsOf(String nodeId) {
		for (TreeNode root : roots) {
			if (nodeId == null || nodeId.equals(root.getId())) {
				return nodeId == null ? null : roots;
			}
			TreeNode parent = parentOf(root, nodeId);
			if (parent != null) {
				return parent.getChildren();
			}
		}
		return null;
	}

	private static TreeNode parentOf(TreeNode from, String nodeId) {
		if (from.getChildren() != null) {
			for (TreeNode child : from.getChildren()) {
				if (nodeId.equals(child.getId())) {
					return from;
				}
				TreeNode parent = parentOf(child, nodeId);
				if (parent != null) {
					return parent;
				}
			}
		}
		return null;
	}

	// ---- host side: what the user does and sees ----

	/** Host side: the user clicks the node; it gets the focus and the click listeners hear it. */
	public void clickNode(String nodeId) {
		focusNode(nodeId);
		TreeNodeEvent evt = new TreeNodeEvent(this, nodeId);
		for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
			listener.treeNodeClick(evt);
		}
	}

	/** Host side: the user expands the node; the query listeners load its children (or it just opens). */
	public void expandNode(String nodeId) {
		if (queryListeners.isEmpty()) {
			expand(nodeId);
		}
		TreeNodeEvent evt = new TreeNodeEvent(this, nodeId);
		for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners)) {
			listener.queryTreeNodeChildren(evt);
		}
	}

	/** Host side: the user ticks these nodes. */
	public void checkNodes(String... nodeIds) {
		checked.addAll(Arrays.asList(nodeIds));
	}

	/** Host side: the user unticks these nodes. */
	public void uncheckNodes(String... nodeIds) {
		checked.removeAll(Arrays.asList(nodeIds));
	}

	/** Host side: the user moves the focus to the node (no click event). */
	public void focusNode(String nodeId) {
		if (getNode(nodeId) == null) {
			throw new IllegalArgumentException("no node " + nodeId + " shown in " + getKey());
		}
		focusId = nodeId;
	}

	/** Host side: the shown node of that id (roots and their descendants), or null. */
	public TreeNode getNode(String nodeId) {
		for (TreeNode root : roots) {
			TreeNode node = root.getTreeNode(nodeId);
			if (node != null) {
				return node;
			}
		}
		return null;
	}

	/** Host side: the shown root nodes. */
	public List<TreeNode> getRoots() {
		return roots;
	}

	/** Host side: the focused node's id, or null. */
	public String getFocusId() {
		return focusId;
	}

	/** Host side: whether the node was expanded. */
	public boolean isExpanded(String nodeId) {
		return expanded.contains(nodeId);
	}
}
