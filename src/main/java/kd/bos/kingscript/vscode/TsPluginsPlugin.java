/*
 * Hosts the TypeScript plugin view and its search. On creation, and on each Enter in the search
 * box, openForm shows a child form inside "pagecontainer". It opens the bos_vsviewplugin list when
 * the text is blank and bos_vsplugin_search otherwise, forwarding session, userId and the search
 * text. preOpenForm cancels opening this form with a message when DevPortalPermissionUtil denies
 * view permission for the session.
 */
package kd.bos.kingscript.vscode;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TsPluginsPlugin extends AbstractFormPlugin implements SearchEnterListener {
	private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";

	@Override
	public void registerListener(EventObject e) {
		Search search = this.getView().getControl("searchap");
		search.addEnterListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// An empty search opens the default plugin list.
		openForm("");
	}

	@Override
	public void search(SearchEnterEvent searchEvt) {
		String searchContent = searchEvt.getText();
		openForm(searchContent);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		String session = (String) e.getFormShowParameter().getCustomParam("session");
		if (!DevPortalPermissionUtil.hasViewPermission(session)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "TsPluginsPlugin_01",
					BOS_KINGSCRIPT_CONSOLE));
		}
	}

	private void openForm(String searchContent) {
		String form = "bos_vsviewplugin";
		if(StringUtils.isNotBlank(searchContent)) {
			form = "bos_vsplugin_search";
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(form);
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("pagecontainer");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		for (Map.Entry<String, Object> param : customParams.entrySet()) {
			String key = param.getKey();
			// Only session and userId are forwarded; every other custom parameter of this form is
			// dropped.
			if ("session".equals(key) || "userId".equals(key)) {
				formShowParameter.setCustomParam(param.getKey(), param.getValue());
			}
		}
		// The text is always set, even when blank, under the searchcontent key that
		// TsPluginSearchPlugin reads.
		formShowParameter.setCustomParam("searchcontent", searchContent);
		getView().showForm(formShowParameter);
	}
}
