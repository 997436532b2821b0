/*
 * Searches the metadata database for TypeScript plugin bindings and lists them in a grid. On form
 * creation it reads the searchcontent custom parameter and queries binding, plugin, script, app,
 * form and cloud tables for rows whose script, class, app or form name or number contains that
 * text. Only classes ending in ".ts" are kept. fillEntry writes one entryentity row per result,
 * and the label reports the count together with the search text.
 */
package kd.bos.kingscript.vscode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.session.SystemPropertyUtils;

public class TsPluginSearchPlugin extends AbstractFormPlugin {
	private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners(new String[] { "unbind", "optoolbar" });
	}

	
	@Override
	public void afterCreateNewData(EventObject e) {
		String searchContent = (String) this.getView().getFormShowParameter().getCustomParam("searchcontent");
		// A blank search yields an empty list, leaves the grid untouched and reports 0.
		int count = search(searchContent);
		Label searchTitle = this.getView().getControl("labelap");
		searchTitle.setText(String.format(ResManager.loadKDString("以为您查询到 %d处，关联“%s”插件 ：", "TsPluginSearchPlugin_0", BOS_KINGSCRIPT_CONSOLE),
			count,searchContent));
	}
	
	private int search(String searchContent) {
		List<Map<String, String>> searchResult = getSearchDynPlugin(searchContent);
		// An empty result skips fillEntry, so existing grid rows are not cleared in that case.
		if(!searchResult.isEmpty()) {
			return fillEntry(searchResult);
		}
		return 0;
	}

	private int fillEntry(List<Map<String, String>> searchResult) {
		IDataModel model = this.getModel();
		// Existing rows are cleared first, so a refill replaces the grid rather than appending to
		// it. The batch call returns the new row indexes, which line up with the list order
		// through the row counter.
		model.deleteEntryData("entryentity");
		int[] rowKeys = model.batchCreateNewEntryRow("entryentity", searchResult.size());
		int row = 0;
		for(Map<String, String> record : searchResult) {
			String cloudNumber = record.get("cloudnumber");
			String cloudName = record.get("cloudname");
			// String.format writes nulls as "null", so a missing cloud name and number would show
			// "null(null)".
			model.setValue("cloud", String.format("%s(%s)", cloudName, cloudNumber), rowKeys[row]);
			
			// These keys must match exactly the ones the query handler puts into each record,
			// including case ("appName" here, "cloudname" above).
			String appName = record.get("appName");
			String appNumber = record.get("appNumber");
			
			model.setValue("app", String.format("%s(%s)", appName, appNumber), rowKeys[row]);
			
			String formName = record.get("formName");
			String formNumber = record.get("formNumber");
			
			model.setValue("form", String.format("%s(%s)", formName, formNumber), rowKeys[row]);
			model.setValue("plugin", record.get("classname"), rowKeys[row]);
			model.setValue("plugindesc",record.get("desc"),rowKeys[row]);
			model.setValue("plugintype",record.get("interfaceType"),rowKeys[row]);
			model.setValue("enable", record.get("bindEnable"),rowKeys[row]);
			
			// 隐藏字段赋值
			model.setValue("pluginbindid",record.get("bindId"),rowKeys[row]);
			model.setValue("pluginid",record.get("dynpluginId"),rowKeys[row]);
			model.setValue("formid",record.get("bindFormId"),rowKeys[row]);
			
			row++;
		}
		this.getView().updateView("entryentity");
		return searchResult.size();
	}
	
	@SuppressWarnings("unchecked")
	private List<Map<String, String>> getSearchDynPlugin(String content){
		// No query runs for a blank search.
		if(StringUtils.isBlank(content)) {
			return Collections.EMPTY_LIST;
		}
		
		StringBuilder selectSql = new StringBuilder();
		String cp = getCP();
        // The current language fills the locale filter on all three localized tables, so each app,
        // form and cloud yields one name row. The handler reads the fifteen selected columns by
        // position, so reordering the select list means updating every getString index.
        String localid = Lang.get().toString();
        //@formatter:off
        selectSql.append("select dpb.FID, dp.FID, ps.fscriptname, ps.fscriptnumber, ps.fclassname, bp.fnumber, bpl.fname, fd.fnumber, fdl.fname, dpb.fenable, dpb.FOBJECTTYPEID, dp.FINTERFACETYPE,dp.FPLUGINDESC_TAG, bc.FNUMBER, bcl.FNAME from T_META_DYNPLUGINBIND as dpb,  ")
        																		.append("T_META_DYNPLUGIN as dp, T_META_PLUGINSCRIPT as ps, T_META_BIZAPP as bp, T_META_BIZAPP_L as bpl, T_META_FORMDESIGN as fd,T_META_FORMDESIGN_L as fdl,T_META_BIZCLOUD as bc, T_META_BIZCLOUD_L as bcl ")
        																		.append(" where dp.FID = dpb.fdynpluginid and ps.FCLASSNAME = dp.FCLASSNAME and bp.FID = ps.FBIZAPPID and fd.FID = dpb.FOBJECTTYPEID and bp.FID=bpl.FID and fd.FID=fdl.FID and ")
        																		.append(" bp.FBIZCLOUDID = bc.FID and bc.FID = bcl.FID and ")
        																		.append(String.format("fdl.flocaleid ='%s' and bpl.flocaleid ='%s' and bCl.flocaleid ='%s' ",localid,localid,localid))
        																		.append(String.format(" and (ps.fscriptname %s ? or ps.fscriptnumber %s ? or ps.fclassname %s ? or bp.fnumber %s ? or bpl.fname %s ? or fd.fnumber %s ? or fdl.fname %s ? )", cp,cp,cp,cp,cp,cp,cp))
        																		;
		// The seven values are bound in the same order as the seven placeholders. Each is wrapped
		// in % so the match is a substring test: "bill" becomes "%bill%".
		SqlParameter[] params = new SqlParameter[] {
				new SqlParameter(":ps.fscriptname", Types.VARCHAR, "%"+content+"%"),
				new SqlParameter(":ps.fscriptnumber", Types.VARCHAR, "%"+content+"%"),
				new SqlParameter(":ps.fclassname", Types.VARCHAR, "%"+content+"%"),
				new SqlParameter(":bp.fnumber", Types.VARCHAR, "%"+content+"%"),
				new SqlParameter(":bpl.fname", Types.VARCHAR, "%"+content+"%"),
				new SqlParameter(":fd.fnumber", Types.VARCHAR, "%"+content+"%"),
				new SqlParameter(":fdl.fname", Types.VARCHAR, "%"+content+"%")
		};
			
		//@formatter:on
		ResultSetHandler<List<Map<String, String>>> result = rs -> {
			List<Map<String, String>> resultList = new ArrayList<>(16);
			while (rs.next()) {
				Map<String, String> res = new HashMap<>(16);
				String bindId = rs.getString(1);
				String dynpluginId = rs.getString(2);
				String scriptName = rs.getString(3);
				String scriptNumber = rs.getString(4);
				String classname = rs.getString(5);
				// The .ts filter runs here rather than in SQL, so the returned count includes only
				// TypeScript plugins.
				if(StringUtils.isBlank(classname) || !classname.endsWith(".ts")) {
					continue;
				}
				String appNumber = rs.getString(6);
				String appName = rs.getString(7);
				String formNumber = rs.getString(8);
				String formName = rs.getString(9);
				String bindEnable = rs.getString(10);
				String bindFormId = rs.getString(11);
				String interFaceType = rs.getString(12);
				String desc = rs.getString(13);
				String cloudNumber = rs.getString(14);
				String cloudName = rs.getString(15);

				res.put("bindId", bindId);
				res.put("dynpluginId", dynpluginId);
				res.put("scriptName", scriptName);
				res.put("scriptNumber", scriptNumber);
				res.put("classname", classname);
				res.put("appNumber", appNumber);
				res.put("appName", appName);
				res.put("formNumber", formNumber);
				res.put("formName", formName);
				res.put("bindEnable", bindEnable);
				res.put("bindFormId", bindFormId);
				res.put("interfaceType", interFaceType);
				
				//处理描述
				Object descObj = null;
				// The description column holds JSON, and only its "text" entry is used. A blank
				// column, a missing entry or a non-string value all store "".
				if(StringUtils.isBlank(desc)) {
					desc = "";
				}else {
					Map<String, Object> descMap = SerializationUtils.fromJsonString(desc, Map.class); 
					descObj = descMap.get("text");
				}
				res.put("desc", descObj != null && descObj instanceof String ? (String)descObj : "");
				res.put("cloudnumber", cloudNumber);
				res.put("cloudname", cloudName);
				resultList.add(res);
			}
			return resultList;
		};
		return DB.query(DBRoute.meta, selectSql.toString(), params, result);
	}
	
	

    /**
     * The comparison is "ilike", which is case-insensitive in PostgreSQL, only when the metadata
     * database is PostgreSQL and the tenant property orm.opt.pg.ignorecase is "true" in any letter
     * case. Otherwise it is "like".
     */
    private String getCP() {
        String cp = "like";
        String tenantId = RequestContext.get().getTenantId();
        if (DB.getDBType(DBRoute.meta) == DBType.PostgreSQL && "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("orm.opt.pg.ignorecase", tenantId))) {
            cp = "ilike";
        }
        return cp;
    }
}
