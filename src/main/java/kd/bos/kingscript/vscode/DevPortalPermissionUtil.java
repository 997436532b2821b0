package kd.bos.kingscript.vscode;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;

public class DevPortalPermissionUtil {

	/**
	 * Permission check
	 */
	public static boolean hasPermission(String permItem) {
		RequestContext requestContext = RequestContext.get();
		int flag = PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(), 0L,
				null, "pc_devportal_main", permItem);
		// Only result code 1 counts as granted; any other value denies.
		return flag == 1;
	}

	/**
	 * Permission check
	 */
	public static boolean hasViewPermission(String session) {
		RequestContext requestContext = RequestContext.get();
		// Replaces the request context with one built from the given session. The caller's context
		// is saved first and set back after the check.
		// The check runs for the user of the given session; a session without info has none.
		boolean has = initSessionContext(session) && hasPermission("47150e89000000ac");
		RequestContext.set(requestContext);
		return has;

	}

	/**
	 * init session context
	 */
	public static boolean initSessionContext(String session) {
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(session);
		Map<String, String> map = sessionDAO.getAttributesAsMap(new String[]{"tenantId", "sandboxId", "language",
				"userId", "userName", "userOpenId", "orgId", "userType", "yzjAppId", "yzjAppTicket", "accountId", "uid",
				"loginOrg", "client", "api3rdAppId", "api3rdAppNum"});

		SessionInfo pcSessionInfo = SessionManager.getSessionInfo(map);
		// If the session has no info, the context is left unchanged and false returned.
		if (pcSessionInfo == null){
			return false;
		}

		RequestContext ctx = RequestContext.create();
		ctx.setLocalSessionId(pcSessionInfo.getGloableSessionId());
		ctx.setTenantCode(pcSessionInfo.getTenantId());
		// Throws if the stored orgId is missing or not numeric.
		ctx.setOrgId(Long.parseLong(pcSessionInfo.getOrgId()));
		ctx.setLoginTime(pcSessionInfo.getLoginTime());
        ctx.setYzjAppId(pcSessionInfo.getYzjAppId());
        ctx.setYzjAppTicket(pcSessionInfo.getYzjAppTicket());
		ctx.setApi3rdAppId(pcSessionInfo.getApi3rdAppId());
		ctx.setOperationType(pcSessionInfo.getOperationType());
		ctx.setAuthType(pcSessionInfo.getAuthType());
		ctx.setUserOpenId(pcSessionInfo.getUserOpenId());
        ctx.setAccountId(pcSessionInfo.getAccountId());
        ctx.setTenantId(pcSessionInfo.getTenantId());
        ctx.setUid(pcSessionInfo.getUid());
		ctx.setUserId(pcSessionInfo.getUserId());
		// The global session id is the given session id, not a value taken from the session info.
		ctx.setGlobalSessionId(session);
		ctx.setUserType(pcSessionInfo.getUserType());
		ctx.setUserName(pcSessionInfo.getUserName());
		return true;
	}


}
