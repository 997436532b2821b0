/*
 * Lists the script plugins of an application in the entryentity grid and hands on the chosen rows.
 * On creation it queries the plugin scripts of the app given by the curapp parameter and fills one
 * row per result. The bind operation receives the form id, the selected row indexes and the parent
 * page's current app as variables. The OK button returns the selected rows to the parent view and
 * closes.
 */
package kd.bos.kingscript.vscode;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DefineAndRegisterPlugin extends AbstractFormPlugin {
	 
	public void registerListener(EventObject e) {
		addClickListeners("btncancel","btnok");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		String focusApp = (String)getView().getFormShowParameter().getCustomParam("curapp");
		if(StringUtils.isNotBlank(focusApp))
			fillEntryData(focusApp);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		Object source=args.getSource();
		if(source instanceof FormOperate) {
			FormOperate formOperate=(FormOperate)source;
			String opKey=formOperate.getOperateKey();
			if("bind".equals(opKey)) {
				// These values travel as operation variables, which is how the bind operation
				// reads them. selectrows is the index array as JSON; for example, rows 0 and 2
				// give [0,2].
				formOperate.getOption().setVariableValue("formid", (String)getView().getFormShowParameter().getCustomParam("formid"));
				EntryGrid control=getControl("entryentity");
				int[] selectRows= control.getSelectRows();
				formOperate.getOption().setVariableValue("selectrows", SerializationUtils.toJsonString(selectRows));
				// Here the app is taken from the parent page cache, not from the curapp show
				// parameter used to fill the grid.
				String focusApp=getView().getParentView().getPageCache().get("curapp");
				formOperate.getOption().setVariableValue("curapp", focusApp);
			}
		}
		
	}
	
	private void fillEntryData(String appId) {
		if(StringUtils.isBlank(appId))
			return;
		List<Map<String, Object>> entryDatas=getAllKingScriptByAppId(new Object[] {appId});
		if(entryDatas.isEmpty())
			return;
		IDataModel model=getModel();
		// The returned keys line up with entryDatas by position, so one counter indexes both.
		int[] rowKeys=model.batchCreateNewEntryRow("entryentity", entryDatas.size());
		int row=0;
		Map<String,Object> record;
		for(Iterator<Map<String,Object>> it=entryDatas.iterator();it.hasNext();) {
			record=it.next();
			model.setValue("plugin", record.get("classname"),rowKeys[row]);
			model.setValue("form", record.get("formnumber"),rowKeys[row]);
			model.setValue("scriptname", record.get("scriptname"),rowKeys[row]); 
			model.setValue("scriptnumber", record.get("scriptnumber"),rowKeys[row]);
			model.setValue("dynpluginid", record.get("dynplugin_id"), rowKeys[row]);
			model.setValue("dynpluginbindid", record.get("dynpluginbind_id"), rowKeys[row]);
			model.setValue("formid", record.get("formid"), rowKeys[row]);
			row++;
		}
		
		getView().updateView("entryentity");
	}
	
	private List<Map<String,Object>> getAllKingScriptByAppId(Object[] appIds){
		if(appIds==null || appIds.length==0)
			return new ArrayList<>(0);
		SqlBuilder sqlBuilder=new SqlBuilder();
		// Left joins run from the script to its dynamic plugin by class name, then to that
		// plugin's bindings and the bound form. A script bound to several forms therefore gives
		// one row per binding.
		sqlBuilder.append("select pls.FID,"
				+ " pls.FSCRIPTNAME, "
				+ "pls.FSCRIPTNUMBER, "
				+ "pls.FBIZAPPID, "
				+ "dyp.FID, "
				+ "pls.FCLASSNAME, "
				+ "fd.FNUMBER, "
				+ "dpb.FID, "
				+ "dpb.FOBJECTTYPEID from T_META_PLUGINSCRIPT as pls ");
		sqlBuilder.append("left join T_META_DYNPLUGIN as dyp on pls.FCLASSNAME = dyp.FCLASSNAME ");
		sqlBuilder.append("left join T_META_DYNPLUGINBIND as dpb on dpb.FDYNPLUGINID = dyp.FID ");
		sqlBuilder.append("left join T_META_FORMDESIGN as fd on fd.FID = dpb.FOBJECTTYPEID");
		sqlBuilder.append(" where ");
		sqlBuilder.appendIn("pls.fbizappid",appIds);
		
		ResultSetHandler<List<Map<String,Object>>> action=(rs)->{
			List<Map<String,Object>> result=new ArrayList<>(16);
			Map<String,Object> record;
			while(rs.next()) {
				String className=rs.getString(6);
				// Only class names that end in ".ts" after trimming are kept; blank ones are
				// skipped.
				if(StringUtils.isBlank(className)||!className.trim().endsWith(".ts"))
					continue;
				String formNumber=rs.getString(7);
				record=new HashMap<>();
				record.put("entry_id", rs.getString(1));
				record.put("scriptname", rs.getString(2));
				record.put("scriptnumber", rs.getString(3));
				record.put("classname", className);
				// Columns are read by position: 5 is the plugin id, 7 the form number, 8 the
				// binding id, and 9 the bound object type id, which is stored as formid.
				record.put("dynplugin_id", rs.getLong(5));
				record.put("formnumber", formNumber);
				record.put("dynpluginbind_id", rs.getLong(8));
				record.put("formid", rs.getString(9));
				result.add(record);
			}
			return result;
		};
		
		return DB.query(DBRoute.meta, sqlBuilder,action);
	}
	
	public void click(EventObject evt) {
		String key=((Control)evt.getSource()).getKey();
		if("btnok".equals(key)) {
			returnData();
		}
	}

	private void returnData() {
		DynamicObjectCollection returnDynamicCollection = new DynamicObjectCollection();
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectRowIndex = entryGrid.getSelectRows();
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
		// The selected indexes address the entry collection directly, in grid selection order.
		// With no selection, an empty collection is returned.
		for(int row : selectRowIndex) {
			returnDynamicCollection.add(dynamicObjects.get(row));
		}
		
		this.getView().returnDataToParent(returnDynamicCollection);
		this.getView().close();
	}
}
