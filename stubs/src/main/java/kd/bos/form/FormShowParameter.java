/*
 * Stand-in for the host platform's show parameter of a page: form id, page ids, session, open style,
 * custom parameters and close callback; kept in the page cache as JSON.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;

public class FormShowParameter {
	private String formId;
	private String pageId;
	private String parentPageId;
	private String rootPageId;
	private String sessionId;
	private boolean showTitle = true;
	private OperationStatus status = OperationStatus.ADDNEW;
	private OpenStyle openStyle = new OpenStyle();
	private Map<String, Object> customParams = new LinkedHashMap<>();
	private CloseCallBack closeCallBack;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getRootPageId() {
		return rootPageId;
	}

	public void setRootPageId(String rootPageId) {
		this.rootPageId = rootPageId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	/** The JSON the page cache keeps (the close callback, a live plugin, stays out). */
	public String toJson() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("formId", formId);
		map.put("pageId", pageId);
		map.put("parentPageId", parentPageId);
		map.put("rootPageId", rootPageId);
		map.put("sessionId", sessionId);
		map.put("status", status == null ? null : status.name());
		map.put("showType", openStyle.getShowType() == null ? null : openStyle.getShowType().name());
		map.put("targetKey", openStyle.getTargetKey());
		map.put("customParams", customParams);
		return SerializationUtils.toJsonString(map);
	}

	@SuppressWarnings("unchecked")
	public static FormShowParameter fromJsonString(String json) {
		Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
		FormShowParameter p = new FormShowParameter();
		p.formId = (String) map.get("formId");
		p.pageId = (String) map.get("pageId");
		p.parentPageId = (String) map.get("parentPageId");
		p.rootPageId = (String) map.get("rootPageId");
		p.sessionId = (String) map.get("sessionId");
		if (map.get("status") != null) {
			p.status = OperationStatus.valueOf((String) map.get("status"));
		}
		if (map.get("showType") != null) {
			p.openStyle.setShowType(ShowType.valueOf((String) map.get("showType")));
		}
		p.openStyle.setTargetKey((String) map.get("targetKey"));
		if (map.get("customParams") != null) {
			p.customParams.putAll((Map<String, Object>) map.get("customParams"));
		}
		return p;
	}
}
