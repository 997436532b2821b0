/*
 * Routes a VS Code request, sent as a JSON body, either to the plugins of an open form page or to
 * a named listener class. When the body has a pageId, the page's show parameter is read from the
 * page cache and the page's session must belong to the calling user. A request context built from
 * both is then bound to the thread, and each plugin of the view that implements IvsCodeListener
 * receives the body as PushContent. The root page's resulting actions are then pushed out. Without
 * a pageId, the body names a listener class that is created and called directly.
 */
package kd.bos.kingscript.openapi.development;

import java.util.Iterator;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.kingscript.vscode.IvsCodeListener;
import kd.bos.kingscript.vscode.PushContent;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.sdk.kingscript.log.Logs;

import org.slf4j.Logger;

@ApiController(value = "vs", desc = "vs")
public class VsCodeNotice {
	private static final Logger log = Logs.getLogger(VsCodeNotice.class);

	/**
	 * The body must be a JSON object, and its pageId chooses the path. Code 1002 means the page
	 * parameter is missing, or the session is absent or belongs to another user. Code 1003 means
	 * the view lookup failed.
	 */
	@ApiPostMapping("sendVsCode")
	public CustomApiResult<String> sendVsCode(@ApiParam(value = "命令参数") String content) {
		Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(content, Map.class);

		String pageId = (String) paramMap.get("pageId");
		if (StringUtils.isBlank(pageId)) {
			return handleVsRightClick(paramMap, content);
		}
		PageCache pageCache = new PageCache(pageId);
		// The show parameter is cached under the simple class name, that is the key
		// "FormShowParameter"; a blank value means this page is not known here.
		String parameter = pageCache.get(FormShowParameter.class.getSimpleName());

		if (StringUtils.isNotBlank(parameter)) {
			FormShowParameter formShowParameter = FormShowParameter.fromJsonString(parameter);
			RequestContext current = RequestContext.get();
			try {
				String pcSessionId = formShowParameter.getSessionId();
				SessionInfo pcSessionInfo = getPCSessionInfo(pcSessionId);
				// Only the user of the page's session may act on the page.
				if (pcSessionInfo == null || !StringUtils.equals(current.getUserId(), pcSessionInfo.getUserId())) {
					return CustomApiResult.fail("1002", "can't get view info ");
				}

				// Request-bound fields such as trace, client, tenant and language come from the
				// caller's context. Org, uid, user id, user type, user name and global session id
				// come from the page's session, so plugins run as the page's user.
				RequestContext ctx = RequestContext.create(true);
				ctx.setRequestId(current.getRequestId());
				ctx.setTraceId(current.getTraceId());
				ctx.setSandboxId(current.getSandboxId());
				ctx.setClient(current.getClient());
				ctx.setUserAgent(current.getUserAgent());
				ctx.setLocalSessionId(current.getLocalSessionId());
				ctx.setTenantCode(current.getTenantCode());
				// The session's orgId must be a numeric string, or parseLong throws a
				// NumberFormatException here, outside the inner catch.
				ctx.setOrgId(Long.parseLong(pcSessionInfo.getOrgId()));
				ctx.setClientFullContextPath(current.getClientFullContextPath());
				ctx.setClientContextPath(current.getClientContextPath());
				ctx.setClientUrl(current.getClientUrl());
				ctx.setQueryString(current.getQueryString());
				ctx.setLang(current.getLang());
				ctx.setLoginIP(current.getLoginIP());
				ctx.setLoginTime(current.getLoginTime());
				ctx.setDebugInfo(current.getDebugInfo());
				ctx.setYzjAppId(current.getYzjAppId());
				ctx.setYzjAppTicket(current.getYzjAppTicket());
				ctx.setTccTransactionId(current.getTccTransactionId());
				ctx.setTccBranchId(current.getTccBranchId());
				ctx.setAccCompanyId(current.getAccCompanyId());
				ctx.setApi3rdAppId(current.getApi3rdAppId());
				ctx.setBizPartnerId(current.getBizPartnerId());
				ctx.setOperationType(current.getOperationType());
				ctx.setAuthType(current.getAuthType());
				ctx.setUserOpenId(current.getUserOpenId());
				ctx.setAccountId(current.getAccountId());
				ctx.setTenantId(current.getTenantId());
				ctx.setUid(pcSessionInfo.getUid());
				String userId = pcSessionInfo.getUserId();
				if ("guest".equals(userId)) {
					userId = "-1";
				}
				ctx.setUserId(userId);
				ctx.setGlobalSessionId(pcSessionId);

				ctx.setUserType(pcSessionInfo.getUserType());
				ctx.setUserName(pcSessionInfo.getUserName());


				// Everything up to the finally block runs under ctx. The finally rebinds the
				// caller's context, including on the early 1002 and 1003 returns.
				RequestContextThreadBinder.bind(ctx);
				IFormView view = null;
				try {
					view = SessionManager.getCurrent().getView(pageId);
					FormViewPluginProxy proxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
					// Plugins are called in the proxy's order, and each match deserializes its own
					// PushContent from the raw body. A throw from one plugin skips the remaining
					// ones.
					for (Iterator<IFormPlugin> iterator = proxy.getPlugIns().iterator(); iterator.hasNext(); ) {
						IFormPlugin plugIn = iterator.next();
						if (plugIn instanceof IvsCodeListener) {
							((IvsCodeListener) plugIn).doAction(SerializationUtils.fromJsonString(content, PushContent.class));
						}
					}
				} catch (Exception ex) {
					// A null view means the lookup itself failed, so there is no page to report
					// into and the call fails with 1003. Otherwise the error is logged and shown
					// on the page with the trace id, and the push below still runs.
					if (view == null) {
						return CustomApiResult.fail("1003", ex.getMessage());
					} else {
						log.error(ex.getMessage(), ex);
						String msg = ctx.getTraceId() + "\r\n" + ex.getMessage();
						if (isShowStackTrace()) {
							msg = msg + getStackTrace(ex);
						}

						view.showErrMessage(msg, "Plugin Errror");
					}
				}

				// Actions the view queued are passed to the view of its root page, and that root
				// view's action result is pushed as JSON with range RootPage.
				IFormView rootView = SessionManager.getCurrent().getViewNoPlugin(view.getFormShowParameter().getRootPageId());
				rootView.sendFormAction(view);

				PushMessage message = new PushMessage(PushMessageRange.RootPage, rootView.getPageId(), SerializationUtils.toJsonString(rootView.getActionResult()));
				PushServiceHelper.push(message);
			} finally {
				RequestContextThreadBinder.bind(current);
			}
			return CustomApiResult.success("ok");
		} else {
			return CustomApiResult.fail("1002", "can't get view info ");
		}
	}

	/**
	 * Writes one frame per line; the exception message and causes are not included.
	 */
	private String getStackTrace(Throwable ex) {
		StringBuilder buf = new StringBuilder();
		StackTraceElement[] elems = ex.getStackTrace();
		for (StackTraceElement elem : elems) {
			buf.append(elem);
			buf.append("\n");
		}
		return buf.toString();
	}

	/**
	 * The system property exception_showstacktrace set to "true" wins. Otherwise the Boolean
	 * public parameter showstacktrace decides, and a missing cache or key means false.
	 */
	private static boolean isShowStackTrace() {
		String showStackTrace = System.getProperty("exception_showstacktrace");
		if ("true".equals(showStackTrace)) {
			return true;
		}
		Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
		if (cache == null || cache.isEmpty()) {
			return false;
		}
		Object isShowStackTrace = cache.get("showstacktrace");
		if (isShowStackTrace == null) {
			return false;
		}
		return ((Boolean) isShowStackTrace).booleanValue();
	}

	/**
	 * Reads only the listed attributes for that session id and builds a SessionInfo through
	 * kd.bos.session.SessionManager, not the mvc SessionManager used for views.
	 */
	private SessionInfo getPCSessionInfo(String pcSessionId) {
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(pcSessionId);
		Map<String, String> map = sessionDAO.getAttributesAsMap(new String[]{"tenantId", "sandboxId", "language", "userId", "userName", "userOpenId", "orgId", "userType", "yzjAppId", "yzjAppTicket", "accountId", "uid", "loginOrg", "client", "api3rdAppId", "api3rdAppNum"});


		return kd.bos.session.SessionManager.getSessionInfo(map);
	}

	/**
	 * pushClass must be a fully qualified class name that implements IvsCodeListener, and its
	 * doActionWithPage result becomes this call's result.
	 */
	private CustomApiResult<String> handleVsRightClick(Map<String, Object> paramMap, String content) {
		String pushClass = (String) paramMap.get("pushClass");

		try {
			// 只加载不初始化，确认实现了监听接口后再实例化
			Class<?> clazz = Class.forName(pushClass, false, VsCodeNotice.class.getClassLoader());
			if (!IvsCodeListener.class.isAssignableFrom(clazz)) {
				return CustomApiResult.fail("102", "class not implements IvsCodeListener");
			}
			// This needs an accessible no-argument constructor; otherwise the exception is caught
			// below and returned as code 001.
			Object o = clazz.newInstance();
			if (o instanceof IvsCodeListener) {
				PushContent pushContent = SerializationUtils.fromJsonString(content, PushContent.class);
				return ((IvsCodeListener) o).doActionWithPage(pushContent);
			} else {
				return CustomApiResult.fail("102", "class not implements IvsCodeListener");
			}
		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
			return CustomApiResult.fail("001", e.getMessage());
		}
	}
}
