/*
 * Keeps a flattened copy of a tree in a page cache as JSON, so that selection flags last between
 * requests. initCacheTreeManager writes the flattened tree first. A manager built later on the
 * same key reads it back into a list and an id map that hold the same CacheTree objects. Callers
 * change flags through get or unselect and call save to write the list back. getSelectedTreeNode
 * rebuilds a TreeNode hierarchy from the selected entries only.
 */
package kd.bos.kingscript.vscode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;

public class CacheTreeManager {
	private String cacheKey;
	private IPageCache pageCache;
	/**
	 * The list and the map share their objects, so a flag set through the map is what save writes
	 * out.
	 */
	private List<CacheTree> cacheTrees=new ArrayList<>(16);
	private Map<String, CacheTree> cacheTreeMap=new HashMap<>(16);
	
	public CacheTreeManager(String cacheKey,IPageCache pageCache) {	
		this.cacheKey=cacheKey;
		String s=pageCache.get(cacheKey);
		// With nothing cached under the key, the list and the map both stay empty.
		if(s!=null) {
			cacheTrees=SerializationUtils.fromJsonStringToList(s, CacheTree.class);
			cacheTrees.forEach(o->{
				cacheTreeMap.put(o.getId(), o);
			});
		}
		this.pageCache=pageCache;
	}
	
	public static void initCacheTreeManager(String cacheKey,IPageCache pageCache,TreeNode treeNode) {
		List<CacheTree> cacheTrees=new ArrayList<>(16);
		fillCacheTree(cacheTrees, treeNode);
		pageCache.put(cacheKey, SerializationUtils.toJsonString(cacheTrees));
	}
	
	/**
	 * Each node is added before its children, so the list is in pre-order and every parent comes
	 * before its descendants.
	 */
	private static void fillCacheTree(List<CacheTree> list,TreeNode treeNode) {
		CacheTree cacheTree=new CacheTree(treeNode.getId(), treeNode.getText(), treeNode.getParentid(), treeNode.getData());
		list.add(cacheTree);
		List<TreeNode> children=treeNode.getChildren();
		if(children!=null)
			for(TreeNode child:children) {
				fillCacheTree(list, child);
			}
	}
	
	public List<CacheTree> getList(){
		return cacheTrees;
	}
	
	public List<CacheTree> getSelectedList(){
		List<CacheTree> list=new ArrayList<>(16);
		cacheTrees.forEach(o->{
			if(o.isSelected())
				list.add(o);
		});
		return list;
	}
	
	/**
	 * The root comes from the cache when its id is known, and is otherwise a bare node. Its text
	 * is replaced by rootText in both cases. Selected nodes are created in one pass and linked in
	 * a second, so a child is attached whatever the list order. A selected node whose parent is
	 * neither the root nor selected gets no parent and is left out of the result.
	 */
	public TreeNode getSelectedTreeNode(String rootId,String rootText) {
		CacheTree cacheTree=cacheTreeMap.get(rootId);
		TreeNode rootNode;
		if(cacheTree==null) {
			rootNode=new TreeNode("",rootId,rootText);
		}else {
			rootNode=cacheTree.toTreeNode();
			rootNode.setText(rootText);
		}
		
		Map<String, TreeNode> treeNodeMap=new HashMap<>(16);
		treeNodeMap.put(rootId, rootNode);
		List<CacheTree> selectedList=getSelectedList();
		for(CacheTree tree:selectedList) {
			if(tree.getId().equals(rootId))
				continue;
			TreeNode treeNode=tree.toTreeNode();
			if (tree.isExists()&&"app".equals(tree.getData())) {
				treeNode.setDisabled(true);
				treeNode.setCheckable(false);
			}
			treeNodeMap.put(treeNode.getId(),treeNode);
		}
		for(CacheTree tree:selectedList) {
			TreeNode treeNode=treeNodeMap.get(tree.getId());
			TreeNode treeParentNode=treeNodeMap.get(tree.getParentId());
			if(treeParentNode!=null) {
				treeParentNode.addChild(treeNode);
			}
		}
		
		return rootNode;
	}
	
	public void save() {
		pageCache.put(cacheKey, SerializationUtils.toJsonString(cacheTrees));
	}
	
	public CacheTree get(String id) {
		return cacheTreeMap.get(id);
	}

	/**
	 * Unflags the node and every node below it, as they leave a tree view together.
	 */
	public void unselect(String id) {
		cacheTreeMap.get(id).setSelected(false);
		cacheTrees.forEach(o -> {
			if (id.equals(o.getParentId())) {
				unselect(o.getId());
			}
		});
	}
}
