/* Stand-in host: the host's data (orm group's host-side facade): reset the database, add clouds, apps, scripts, forms. */
package kd.bos.host;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HostData {

	/** The current language id (the name views' FLOCALEID; H2 function HOST_LANG()). */
	public static String lang() {
		Lang lang = Lang.get();
		return lang == null ? "zh_CN" : lang.toString();
	}

	/** Empties every table, then runs host-schema.sql again (its fixed rows, e.g. the platform version). */
	public static void reset() {
		List<String> tables = DB.query(DBRoute.meta, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"
				+ " AND TABLE_TYPE = 'BASE TABLE'", rs -> {
			List<String> names = new ArrayList<>();
			while (rs.next()) {
				names.add(rs.getString(1));
			}
			return names;
		});
		for (String table : tables) {
			DB.execute("DELETE FROM \"" + table + "\"");
		}
		DB.runScript(DB.hostSchema());
	}

	/** Sets the platform version row (t_bas_industry_version, product cosmic_bos). */
	public static void setPlatformVersion(String version) {
		DB.execute("MERGE INTO t_bas_industry_version (fproductnumber, fversion) KEY (fproductnumber) VALUES ('cosmic_bos', ?)",
				version);
	}

	public static DynamicObject addCloud(String id, String number, String name) {
		DynamicObject cloud = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
		cloud.set("id", id);
		cloud.set("number", number);
		cloud.set("name", name);
		cloud.set("isv", ISVService.getISVInfo().getId());
		SaveServiceHelper.save(new DynamicObject[] {cloud});
		return cloud;
	}

	/** An app of the current ISV (type "1"). */
	public static DynamicObject addApp(String id, String number, String name, String cloudId) {
		return addApp(id, number, name, cloudId, ISVService.getISVInfo().getId(), "1", id);
	}

	/** An app; type "2" is an extension of the app masterId. */
	public static DynamicObject addApp(String id, String number, String name, String cloudId, String isv, String type,
			String masterId) {
		DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
		app.set("id", id);
		app.set("number", number);
		app.set("name", name);
		app.set("bizcloud", cloudId);
		app.set("isv", isv);
		app.set("type", type);
		app.set("masterid", masterId);
		SaveServiceHelper.save(new DynamicObject[] {app});
		return app;
	}

	/** A stored script (ide_pluginscript, engine type "1") of the current ISV, as a push would leave it (not compiled). */
	public static DynamicObject addScript(String appId, String path, String source) {
		return addScript(appId, path, source, ISVService.getISVInfo().getId());
	}

	public static DynamicObject addScript(String appId, String path, String source, String isv) {
		DynamicObject script = BusinessDataServiceHelper.newDynamicObject("ide_pluginscript");
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.[^.]*$", "");
		script.set("txt_scriptname", name);
		script.set("txt_scriptnumber", name);
		script.set("classname", path);
		script.set("bizappid", appId);
		script.set("enginetype", "1");
		script.set("cbox_script_type", "6");
		script.set("isv", isv);
		script.set("txt_scriptcontext", " ");
		script.set("txt_scriptcontext_tag", source);
		script.set("createdate", new Timestamp(System.currentTimeMillis()));
		script.set("modifydate", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] {script});
		return script;
	}

	/**
	 * A stored form design (T_META_FORMDESIGN + its name in the current language in T_META_FORMDESIGN_L);
	 * modelType e.g. BillFormModel, BaseFormModel, DynamicFormModel; data the form's design.
	 */
	public static void addForm(String id, String number, String name, String appId, String modelType, String data) {
		DB.execute("MERGE INTO T_META_FORMDESIGN (FID, FNUMBER, FBIZAPPID, FISTEMPLATE, FMODELTYPE, FDATA) KEY (FID)"
				+ " VALUES (?, ?, ?, '0', ?, ?)", id, number, appId, modelType, data);
		DB.execute("MERGE INTO T_META_FORMDESIGN_L (FPKID, FID, FLOCALEID, FNAME) KEY (FPKID) VALUES (?, ?, ?, ?)",
				id + "_" + lang(), id, lang(), name);
	}
}
