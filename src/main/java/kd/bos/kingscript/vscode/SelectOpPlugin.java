/*
 * Lets the user pick one operation of an entity and hands its code back to the form that opened
 * this one. After new data is created, refreshList reads the entityId custom parameter and fills
 * the operation_list entry grid with one row per entity operation, holding its key, localized name
 * and type. The OK button and a row double-click both call returnData(true), which sends back the
 * current row's operation_code under returnDataSelectedOperation. Cancel calls returnData(false),
 * which sends only the returnDataCancel result. Both paths then close the view.
 */
package kd.bos.kingscript.vscode;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SelectOpPlugin extends AbstractFormPlugin {
	private static final String KEY_ENTRYKEY = "operation_list";
	protected static final String SELOPERATEPAGE_RETURNDATA = "returnDataSelectedOperation";

	@Override
	public void initialize() {
		//启用save按钮的clickListener
		Button saveButton = getControl("btnok");
		// OK and row double-click share the same confirm path, so they return the same result.
		saveButton.addClickListener(new ClickListener() {
			public void click(EventObject evt) {
				returnData(true);
			}
		});

		//启用cancel按钮的clickListener
		Button cancelButton = getControl("btncancel");
		cancelButton.addClickListener(new ClickListener() {
			public void click(EventObject evt) {
				returnData(false);
			}
		});

		//启用entry注册双击事件行
		final EntryGrid operationList = this.getControl(KEY_ENTRYKEY);
		// Only double-click acts; a single click does nothing here, and the grid's own current-row
		// tracking decides which row a later OK returns.
		operationList.addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent evt) {

			}

			@Override
			public void entryRowDoubleClick(RowClickEvent evt) {
				returnData(true);
			}

		});
	}

	/**
	 * If entityId is missing, concatenating null with "" passes the literal string "null" to
	 * refreshList.
	 */
	public void afterCreateNewData(EventObject e) {
		//调用父类初始化数据
		super.afterCreateNewData(e);

		//获取前端传递的参数并转型为map
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		//获取操作传递过来的entityId
		this.refreshList(customParams.get("entityId") + "");
	}

	/**
	 * 根据实体标识填充单据操作列表
	 *
	 * @param entityId 实体标识
	 */
	@SuppressWarnings("unchecked")
	private void refreshList(String entityId) {
		List<Map<String, Object>> allOperates = EntityMetadataCache.getDataEntityOperate(entityId);
		for (Map<String, Object> operate : allOperates) {
			// A missing type becomes "", which the blank check below rejects, so such operations
			// never get a row.
			String opTypeId = operate.get("type") == null ? "" : (String) operate.get("type");
			// 过滤非单据操作
			if (StringUtils.isNotBlank(opTypeId) && OperationTypeCache.isEntityOperation(opTypeId)) {
				 // 创建新行
                int newRowIndex = this.getModel().createNewEntryRow(KEY_ENTRYKEY);
                // Making each new row current leaves the last added row selected, so OK without
                // clicking a row returns the last listed operation.
                this.getModel().setEntryCurrentRowIndex(KEY_ENTRYKEY, newRowIndex);
                
                // 从cache中获得操作的显示名称
                Map operationNameMap = (Map) operate.get("name");
                // The cached name is a plain map; round-tripping it through JSON turns it into a
                // LocaleString, whose getLocaleValue picks the text for the current language.
                LocaleString operationLocaleName = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(operationNameMap), LocaleString.class);
                
                // 操作集合设置数据
                this.getModel().setValue("operation_code", operate.get("key"), newRowIndex);
                this.getModel().setValue("operation_name", operationLocaleName.getLocaleValue(), newRowIndex);
                this.getModel().setValue("operation_type", opTypeId, newRowIndex);
			}
		}
	}

	/**
	 * 返回数据到父页面并关闭当前界面。
	 * returnDataResult 的值为 returnDataSave 或 returnDataCancel；
	 * 确认时另以 SELOPERATEPAGE_RETURNDATA 为key返回当前选中操作的编码。
	 *
	 * @param save 操作类型，保存或取消。
	 * */
	private void returnData(boolean save) {
		//新建一个map用于存储返回的数据
		Map<String, Object> returnData = new HashMap<String, Object>();
		//将returnData命名key并设置其值，使page界面能命中操作
		returnData.put("returnDataResult", save ? "returnDataSave" : "returnDataCancel");
		//存储选择的操作
		if (save) {
			// 获取当前选择的实例 index
            IDataModel iDataModel = this.getModel();
            // This is whichever row the grid currently marks, either the one the user selected or
            // the last row refreshList added.
            int currentOperationListIndex = iDataModel.getEntryCurrentRowIndex(KEY_ENTRYKEY);

            // 获取当前操作的key
            String operationKey = (String) this.getModel().getValue("operation_code", currentOperationListIndex);
			returnData.put(SELOPERATEPAGE_RETURNDATA, operationKey);
		}
		// 返回数据到page
		this.getView().returnDataToParent(returnData);
		//关闭当前界面
		this.getView().close();
	}
}
