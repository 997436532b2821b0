/* Stand-in for the host platform's dynamic plugin service: save, load and delete dynamic plugins (bos_dynplugin) and their bindings (bos_dynpluginbind) through the ORM. */
package kd.bos.servicehelper.dynplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mservice.result.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.dynplugin.DynPlugin;
import kd.bos.service.dynplugin.DynPluginBind;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DynamicPluginServiceHelper {
	private static final String PLUGIN = "bos_dynplugin";
	private static final String BIND = "bos_dynpluginbind";

	/** Saves the plugin (updates the row of its fid when it has one); data = its id. */
	public static ApiResult saveDynPlugin(DynPlugin plugin) {
		if (plugin.getClassName() == null || plugin.getClassName().isEmpty()) {
			return ApiResult.fail("plugin class name is empty");
		}
		DynamicObject obj = plugin.getFid() != 0 ? BusinessDataServiceHelper.loadSingle(plugin.getFid(), PLUGIN) : null;
		if (obj == null) {
			obj = BusinessDataServiceHelper.newDynamicObject(PLUGIN);
			obj.set("id", plugin.getFid());
		}
		obj.set("number", plugin.getClassName());
		obj.set("classname", plugin.getClassName());
		obj.set("eventmethod", plugin.getEventmethod());
		obj.set("bizapp", plugin.getBizapp());
		obj.set("interfacetype", plugin.getInterfacetype());
		obj.set("codetype", plugin.getCodeType());
		obj.set("client", plugin.getClient());
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return ApiResult.success(obj.getPkValue());
	}

	/** Ids of the plugins with the plugin's class name, event method and app. */
	public static List<Object> loadDynPluginID(DynPlugin plugin) {
		DynamicObject[] rows = BusinessDataServiceHelper.load(PLUGIN, "id", new QFilter[] {
				new QFilter("classname", "=", plugin.getClassName()), new QFilter("eventmethod", "=", plugin.getEventmethod()),
				new QFilter("bizapp", "=", plugin.getBizapp())});
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : rows) {
			ids.add(row.getPkValue());
		}
		return ids;
	}

	/** Saves the binding (updates the row of its fid when it has one); data = its id. Fails for an unknown plugin or form. */
	public static ApiResult saveDynPluginBind(DynPluginBind bind) {
		if (BusinessDataServiceHelper.loadSingle(bind.getDynpluginId(), PLUGIN) == null) {
			return ApiResult.fail("dynamic plugin " + bind.getDynpluginId() + " does not exist");
		}
		if (!DB.query(DBRoute.meta, "SELECT FID FROM T_META_FORMDESIGN WHERE FID = ?", new Object[] {bind.getObjecttype()}, ResultSet::next)) {
			return ApiResult.fail("form " + bind.getObjecttype() + " does not exist");
		}
		DynamicObject obj = bind.getFid() != 0 ? BusinessDataServiceHelper.loadSingle(bind.getFid(), BIND) : null;
		if (obj == null) {
			obj = BusinessDataServiceHelper.newDynamicObject(BIND);
			obj.set("id", bind.getFid());
		}
		obj.set("dynplugin", bind.getDynpluginId());
		obj.set("objecttype", bind.getObjecttype());
		obj.set("operationkey", bind.getOperationkey());
		obj.set("enable", bind.getEnable());
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return ApiResult.success(obj.getPkValue());
	}

	/** The bindings on the binding's object type whose plugin has the plugin's event method, with their plugin. */
	public static List<DynamicObject> loadDynPluginBind(DynPlugin plugin, DynPluginBind bind) {
		DynamicObject[] rows = BusinessDataServiceHelper.load(BIND, "id,dynplugin,objecttype,operationkey,enable",
				new QFilter("objecttype", "=", bind.getObjecttype()).toArray(), "id");
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject row : rows) {
			DynamicObject dynPlugin = row.getDynamicObject("dynplugin");
			if (dynPlugin != null && (plugin.getEventmethod() == null || plugin.getEventmethod().equals(dynPlugin.getString("eventmethod")))) {
				result.add(row);
			}
		}
		return result;
	}

	public static void deleteDynPluginBind(long id) {
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(BIND), new Object[] {id});
	}

	public static void deleteDynPlugin(long id) {
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PLUGIN), new Object[] {id});
	}
}
