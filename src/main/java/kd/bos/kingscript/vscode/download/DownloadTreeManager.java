/*
 * Builds and prunes the download tree. addFileNode splits each file's path below the app number
 * into folder nodes, reusing any it already created, and hangs a file leaf colored by its compare
 * result under the deepest folder. Node data holds "folder" for folders and the CompareResult for
 * files. removeUnmodifiedNode relies on that marker: it walks the root, environment and app
 * levels, drops unmodified files, recurses into folders, and removes folders and apps left empty.
 */
package kd.bos.kingscript.vscode.download;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.util.CollectionUtils;

/**
 * 下载树
 *
 */
public class DownloadTreeManager {
	/**
	 * Creates the child list on first use, so nodes start with null children.
	 */
	private static void addNodeToParent(TreeNode parentNode, TreeNode childNode) {
		List<TreeNode> children = parentNode.getChildren();
		if (children == null) {
			children = new ArrayList<TreeNode>();
			parentNode.setChildren(children);
		}
		children.add(childNode);
	}

	/**
	 * 添加文件节点
	 *
	 * @param appNumber 应用编码
	 */
	public static void addFileNode(TreeNode appNode, List<FileInfo> files, String appNumber, String appId) {
		// Sorts the caller's list in place, so file nodes are added in getSortCode order.
		files.sort(Comparator.comparing(FileInfo::getSortCode));
		for (FileInfo file : files) {
			// 文件相对路径
			String filePath = file.getFilePath();
			TreeNode currentNode = appNode;
			// 分割文件路径来构建文件夹节点
			String[] parts = filePath.substring(filePath.indexOf("/" + appNumber + "/") + appNumber.length() + 1).split("/");
			for (int i = 0; i < parts.length - 1; i++) {
				String part = parts[i];
				if (StringUtils.isNotBlank(part)) {
					// Folder ids are appId + "#" + the folder's path inside the app. An existing node
					// with that id is reused rather than added twice.
					String id = appId + "#" + String.join("/", Arrays.copyOfRange(parts, 0, i + 1));
					if (currentNode.getTreeNode(id) != null) {
						currentNode = currentNode.getTreeNode(id);
					} else {
						TreeNode folderNode = new TreeNode(currentNode.getId(), id, part);
						folderNode.setData("folder");
						addNodeToParent(currentNode, folderNode);
						currentNode = folderNode;
					}
				}
			}
			// 添加文件节点
			TreeNode fileNode = new TreeNode(currentNode.getId(), filePath, file.getFileName());
			fileNode.setColor(DownloadUtil.getColorByCompareRes(file.getCompareResult()));
			fileNode.setData(file.getCompareResult());
			addNodeToParent(currentNode, fileNode);
		}
	}

	/**
	 * onlyShowModified is unboxed, so null throws NullPointerException. The root, environment and
	 * app nodes must all have non-null child lists.
	 */
	public static void removeUnmodifiedNode(TreeNode rootNode, Boolean onlyShowModified) {
		if (onlyShowModified) {
			// 遍历环境节点
			Iterator<TreeNode> cloudNodeIterator = rootNode.getChildren().iterator();
			while (cloudNodeIterator.hasNext()) {
				TreeNode cloudNode = cloudNodeIterator.next();
				// 遍历应用节点
				Iterator<TreeNode> appNodeIterator = cloudNode.getChildren().iterator();
				while (appNodeIterator.hasNext()) {
					TreeNode appNode = appNodeIterator.next();
					List<TreeNode> children = appNode.getChildren();
					Iterator<TreeNode> fileNodeIterator = children.iterator();
					// 遍历应用下文件节点
					removeFileNode(fileNodeIterator);
					// An app whose files and folders were all pruned is removed from its
					// environment node.
					if (CollectionUtils.isEmpty(children)) {
						appNodeIterator.remove();
					} else {
						appNode.setChildren(children);
					}
				}
			}

		}
	}

	// 遍历应用下文件节点
	private static void removeFileNode(Iterator<TreeNode> fileNodeIterator) {
		while (fileNodeIterator.hasNext()) {
			TreeNode node = fileNodeIterator.next();
			Object data = node.getData();
			// Accepts either the enum constant or the string "UNMODIFIED". ADD and MODIFIED files
			// are kept.
			if (CompareResult.UNMODIFIED.equals(data) || "UNMODIFIED".equals(data)) {
				fileNodeIterator.remove();
				continue;
			} else if ("folder".equals(data)) {
				List<TreeNode> children = node.getChildren();
				Iterator<TreeNode> iterator = children.iterator();
				// 递归
				removeFileNode(iterator);
				// A folder is removed only after recursion empties it, so nested empty folders
				// vanish from the bottom up.
				if (CollectionUtils.isEmpty(children)) {
					fileNodeIterator.remove();
				}
			}

		}
	}
}
