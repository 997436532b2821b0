/*
 * Runs before the operation's transaction and deletes the dynamic-plugin bindings of the entry
 * rows the user selected. Once no binding to a plugin definition remains, it deletes that
 * definition too. Selected rows come from the "selectrows" option variable, read as a bracketed,
 * comma-separated list of entry indexes. Rows without a binding, or whose plugin number matches
 * more than one definition, get a warning in the operation's validation result and are skipped
 * instead of stopping the operation.
 */
package kd.bos.kingscript.vscode;

import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.dynplugin.DynamicPluginServiceHelper;

public class UnbindOpPlugin extends AbstractOperationServicePlugIn {

	private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities.length == 0) {
			return;
		}
		unbind(e.getDataEntities());
	}

	private void unbind(DynamicObject[] dynamicObjects) {
		int dataIndex = 0;
		for (DynamicObject dynamicObject : dynamicObjects) {
			String selectRowStr = getOption().getVariableValue("selectrows");
			// Strips the enclosing brackets, e.g. "[0,2]" becomes "0,2"; an empty selection such
			// as "[]" returns from the whole method, so no later entity is processed.
			String selectSubStr = selectRowStr.substring(1, selectRowStr.length() - 1);
			if (StringUtils.isBlank(selectSubStr)) {
				return;
			}
			DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
			String[] selectedRowIndex = selectSubStr.split(",");
			for (String row : selectedRowIndex) {
				// Each value is a zero-based position in "entryentity"; a non-numeric or
				// out-of-range value throws.
				DynamicObject dyn = entryentitys.get(Integer.parseInt(row));
				long dybindId = dyn.getLong("dybindid");
				// A zero bind id means the row was never bound, so it gets a warning and is
				// skipped.
				if (dybindId == 0) {
					ValidationErrorInfo errorInfo = new ValidationErrorInfo("", "", dataIndex, Integer.parseInt(row), BosErrorCode.operationFailed.getCode(),
							ResManager.loadKDString("解绑", "UnbindOpPlugin_0", BOS_KINGSCRIPT_CONSOLE, new Object[0]),
							ResManager.loadKDString("插件还未绑定", "UnbindOpPlugin_2", BOS_KINGSCRIPT_CONSOLE, new Object[0]),
							ErrorLevel.Warning);
					
					ValidateResult validateResult = new ValidateResult();
					validateResult.addErrorInfo(errorInfo);
					getOperationResult().getValidateResult().getValidateErrors().add(validateResult);
					continue;
				}
				DynamicPluginServiceHelper.deleteDynPluginBind(dybindId);
				// 同一个插件的绑定关系不存在，那就考虑是否移除插件
				Map<Object, DynamicObject> dynPluginMap = BusinessDataReader.loadFromCache("bos_dynplugin", "id",
						new QFilter[] { new QFilter("number", "=", dyn.get("plugin")),
								new QFilter("eventmethod", "=", "ALL") });
				// No definition means there is nothing further to delete for this row.
				if (dynPluginMap.isEmpty()) {
					continue;
				}
				// More than one definition makes the choice ambiguous, so the row gets a warning
				// and every definition is kept.
				if (dynPluginMap.size() > 1) {
					ValidationErrorInfo errorInfo = new ValidationErrorInfo("", "", dataIndex, Integer.parseInt(row), BosErrorCode.operationFailed.getCode(),
							ResManager.loadKDString("解绑", "UnbindOpPlugin_0", BOS_KINGSCRIPT_CONSOLE, new Object[0]),
							ResManager.loadKDString("插件定义不存在", "UnbindOpPlugin_1", BOS_KINGSCRIPT_CONSOLE, new Object[0]),
							ErrorLevel.Warning);
					ValidateResult validateResult = new ValidateResult();
					validateResult.addErrorInfo(errorInfo);
					getOperationResult().getValidateResult().getValidateErrors().add(validateResult);
					continue;
				}
				// Bindings still pointing at the single definition after the delete keep it alive;
				// only when none remain is the definition removed.
				Map<Object, DynamicObject> dynPluginBindMap = BusinessDataReader.loadFromCache("bos_dynpluginbind",
						"id, objecttypeid",
						new QFilter[] { new QFilter("dynplugin_id", "=", dynPluginMap.keySet().stream().findFirst().get()) });

				if (!dynPluginBindMap.isEmpty()) {
					continue;
				}
				DynamicPluginServiceHelper.deleteDynPlugin((Long) dynPluginMap.keySet().stream().findFirst().get());
			}
			// dataIndex is the entity position reported in each warning, so it advances once per
			// entity.
			dataIndex++;
		}
	}
}
