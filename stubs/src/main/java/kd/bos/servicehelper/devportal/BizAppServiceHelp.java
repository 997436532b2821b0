/* Stand-in for the host platform's business app service: the cloud/app tree and the app rows of bos_devportal_bizapp. */
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {
	private static final String[] APP_FIELDS = {"id", "number", "name", "type", "masterid", "bizcloud"};

	/**
	 * Root "rootNode" (the id the wizard and export forms skip as the root), then the clouds (data "cloud") that hold the apps, then the apps (data "app"), each level in
	 * number order. Null appIds means every app.
	 */
	public static TreeNode getSubsysTree(String cloudId, String[] appIds, String filter, String level,
			boolean includeEmptyCloud, boolean withApp, boolean withExtension) {
		QFilter[] filters = appIds == null ? new QFilter[0] : new QFilter("id", "in", appIds).toArray();
		return buildTree(BusinessDataServiceHelper.load("bos_devportal_bizapp", String.join(",", APP_FIELDS), filters), true);
	}

	/** The tree of the apps that run: every app except extension apps (type "2"), which run as their master. */
	public static TreeNode getRuntimeSubsysTree(String cloudId, String[] appIds, String filter, String level) {
		return buildTree(BusinessDataServiceHelper.load("bos_devportal_bizapp", String.join(",", APP_FIELDS), new QFilter[0]), false);
	}

	/** id, number, name, type, masterid and bizcloud (the cloud's id) of every app. */
	public static DynamicObjectCollection getAllBizApps() {
		DynamicObjectType rowType = new DynamicObjectType("bos_devportal_bizapp");
		for (String field : APP_FIELDS) {
			rowType.addProperty(new DynamicProperty(field, "text", null, false, null));
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
		for (DynamicObject app : BusinessDataServiceHelper.load("bos_devportal_bizapp", String.join(",", APP_FIELDS), new QFilter[0])) {
			DynamicObject row = rows.addNew();
			for (String field : APP_FIELDS) {
				row.set(field, "bizcloud".equals(field) ? app.getString("bizcloud_id") : app.getString(field));
			}
		}
		return rows;
	}

	private static TreeNode buildTree(DynamicObject[] apps, boolean withExtension) {
		TreeNode root = new TreeNode("", "rootNode", "All", "root");
		root.setChildren(new ArrayList<>());
		root.setIsOpened(true);
		List<DynamicObject> sorted = new ArrayList<>(Arrays.asList(apps));
		sorted.sort((a, b) -> String.valueOf(a.getString("number")).compareTo(String.valueOf(b.getString("number"))));
		Map<String, DynamicObject> clouds = new LinkedHashMap<>();
		Map<String, List<DynamicObject>> appsByCloud = new LinkedHashMap<>();
		for (DynamicObject app : sorted) {
			DynamicObject cloud = app.getDynamicObject("bizcloud");
			if (cloud == null || (!withExtension && "2".equals(app.getString("type")))) {
				continue;
			}
			String cloudId = cloud.getString("id");
			clouds.put(cloudId, cloud);
			appsByCloud.computeIfAbsent(cloudId, k -> new ArrayList<>()).add(app);
		}
		List<DynamicObject> cloudList = new ArrayList<>(clouds.values());
		cloudList.sort((a, b) -> String.valueOf(a.getString("number")).compareTo(String.valueOf(b.getString("number"))));
		for (DynamicObject cloud : cloudList) {
			String cloudId = cloud.getString("id");
			TreeNode cloudNode = new TreeNode(root.getId(), cloudId, cloud.getString("name"), "cloud");
			cloudNode.setChildren(new ArrayList<>());
			for (DynamicObject app : appsByCloud.get(cloudId)) {
				cloudNode.addChild(new TreeNode(cloudId, app.getString("id"), app.getString("name"), "app"));
			}
			root.addChild(cloudNode);
		}
		return root;
	}
}
