/*
 * Relabels cloud and app nodes in a navigation tree. It flattens the tree into an id-to-node map
 * and collects the ids of nodes whose data is "cloud" or "app". Records for those ids are loaded
 * from the cache of the bos_devportal_bizcloud and bos_devportal_bizapp entities. Each matched
 * node's text then becomes "name(number)", or just the name when showNum is false.
 */
package kd.bos.kingscript.vscode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

class TreeViewUtil {

	/**
	 * 根据bos_devportal_bizcloud和bos_devportal_bizapp来组装云和应用节点的显示文本，格式为 名称(编码)
	 */
	static void convertTreeNodeTextWithNumber(TreeNode menuTreeNode) {
		// The one-argument form always shows the number.
		convertTreeNodeTextWithNumber(menuTreeNode, Boolean.TRUE);
	}

	/**
	 * @param showNum true：显示编码和名称，false：只显示名称。
	 */
	static void convertTreeNodeTextWithNumber( TreeNode menuTreeNode,Boolean showNum ){
		Map<String, TreeNode> treeNodeMap = new HashMap<>( 16 );
		fillTreeToMap( treeNodeMap, menuTreeNode );
		// Both arrays are sized to the total node count as an upper bound and are trimmed by the
		// copyOf calls below. For example, 10 nodes with 2 clouds and 3 apps become arrays of
		// length 2 and 3.
		Object[] idCloud = new Object[treeNodeMap.size()];
		Object[] idApp = new Object[treeNodeMap.size()];

		int i = 0;
		int k = 0;
		for( Map.Entry<String, TreeNode> kv : treeNodeMap.entrySet() ){
			Object data = kv.getValue().getData();
			if( "cloud".equals( data ) ){
				idCloud[i++] = kv.getKey();
			}else if( "app".equals( data ) ){
				idApp[k++] = kv.getKey();
			}
		}
		fillNameWithNumber( treeNodeMap, Arrays.copyOf( idCloud, i ), "bos_devportal_bizcloud",showNum );
		fillNameWithNumber( treeNodeMap, Arrays.copyOf( idApp, k ), "bos_devportal_bizapp",showNum );
	}

	private static void fillTreeToMap( Map<String, TreeNode> TreeNodeMap, TreeNode menuTreeNode ){
		// Nodes sharing an id overwrite each other here, so only the last one visited can be
		// relabeled.
		TreeNodeMap.put( menuTreeNode.getId(), menuTreeNode );
		List<TreeNode> children = menuTreeNode.getChildren();
		if( null != children ){
			for( TreeNode node : children ){
				fillTreeToMap( TreeNodeMap, node );
			}
		}
	}

	private static void fillNameWithNumber(Map<String, TreeNode> treeNodeMap, Object[] ids, String formId,Boolean showNum) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType( formId );
		Map<Object, DynamicObject> mapData = BusinessDataReader.loadFromCache( ids, entityType );
		// Every node in the map is checked against the loaded records, and nodes with no matching
		// record keep their current text.
		for( Map.Entry<String, TreeNode> kv : treeNodeMap.entrySet() ){
			DynamicObject data = mapData.get( kv.getKey() );
			if( null != data ){
				if(showNum){
					kv.getValue().setText(data.getString("name") + "("+data.getString("number")+")");
				}else{
					kv.getValue().setText(data.getString("name"));
				}
			}
		}
	}
}
