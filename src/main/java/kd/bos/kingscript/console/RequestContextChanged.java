/*
 * Swaps the current RequestContext for one built either from an account id or from a PC session,
 * and puts the old one back on close. The constructor captures the current context before a
 * factory calls RequestContext.create() and fills the new one, so instances are meant for
 * try-with-resources: close passes the captured context to RequestContext.set. Both factories call
 * close themselves before throwing on a missing account or PC session, so a caller that gets no
 * instance has nothing to close.
 */
package kd.bos.kingscript.console;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;

import org.apache.commons.lang3.StringUtils;

public class RequestContextChanged implements AutoCloseable {

    /**
     * Context seen at construction; close reinstates it and the VSCode factory copies most request
     * fields from it.
     */
    private RequestContext oldRequestContext;

    /**
     * Private so that the capture always happens inside a factory, before RequestContext.create().
     */
    private RequestContextChanged() {
        this.oldRequestContext = RequestContext.get();
    }

    /**
     * Builds a context for the given account, taking its tenant from the account record; the
     * caller must close the result.
     */
    public static RequestContextChanged newInstance(String accountId) {
        RequestContextChanged requestContextChanged = new RequestContextChanged();
        RequestContext requestContext = RequestContext.create();
        requestContext.setAccountId(accountId);
        // An unknown account id fails here with an unchecked exception, after the captured context
        // is put back; the tenant is taken from the account record.
        Account account = AccountUtils.getAccountById(accountId);
        if(account == null) {
            requestContextChanged.close();
            throw new RuntimeException("RequestContextChanged#newInstance error");
        }
        requestContext.setTenantId(account.getTenantId());
        return requestContextChanged;
    }

    /**
     * Builds a context that keeps the request details of the current context but takes the user
     * identity from the PC session whose id is read as the "pcSessionId" attribute from
     * SessionDAOFactory.get().
     */
    public static RequestContextChanged newInstanceForVSCode(){
        RequestContextChanged requestContextChanged = new RequestContextChanged();
        String pcSessionId = SessionDAOFactory.get().getAttribute("pcSessionId");
        if (StringUtils.isBlank(pcSessionId)) {
            throw new RequestContextChangeException(String.format("PC session ID not found. Current VSCode session ID: %s", requestContextChanged.getOldRequestContext()));
        }
        RequestContext ctx = RequestContext.create();
        // The attribute names below are read from the PC session and turned into a SessionInfo; a
        // null result means the PC session is unusable.
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(pcSessionId);
        Map<String, String> map = sessionDAO.getAttributesAsMap(new String[]{"tenantId", "sandboxId", "language", "userId",
                "userName", "userOpenId", "orgId", "userType", "yzjAppId", "yzjAppTicket", "accountId",
                "uid", "loginOrg", "client", "api3rdAppId", "api3rdAppNum"});
        SessionInfo pcSessionInfo = SessionManager.getSessionInfo(map);
        if (null == pcSessionInfo) {
            requestContextChanged.close();
            throw new RequestContextChangeException(String.format("PC session ID not found. Current VSCode session ID: %s", requestContextChanged.getOldRequestContext()));
        }
        // Request, client, language, transaction, account and tenant fields come from the captured
        // context, not from the PC session attributes.
        RequestContext current= requestContextChanged.oldRequestContext;
        ctx.setRequestId(current.getRequestId());
        ctx.setTraceId(current.getTraceId());
        ctx.setSandboxId(current.getSandboxId());
        ctx.setClient(current.getClient());
        ctx.setUserAgent(current.getUserAgent());
        ctx.setLocalSessionId(current.getLocalSessionId());
        ctx.setTenantCode(current.getTenantCode());
        // Long.parseLong throws NumberFormatException if the PC session has no numeric org id; the
        // captured context is put back first.
        try {
            ctx.setOrgId(Long.parseLong(pcSessionInfo.getOrgId()));
        } catch (NumberFormatException e) {
            requestContextChanged.close();
            throw e;
        }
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
        // Only the user fields and the global session id come from the PC session; the global
        // session id becomes the PC session id itself.
        ctx.setUid(pcSessionInfo.getUid());
        ctx.setUserId(pcSessionInfo.getUserId());
        ctx.setGlobalSessionId(pcSessionId);
        ctx.setUserType(pcSessionInfo.getUserType());
        ctx.setUserName(pcSessionInfo.getUserName());
        return requestContextChanged;
    }

    public RequestContext getOldRequestContext() {
        return oldRequestContext;
    }

    /**
     * Restores the context captured at construction, also on the failure paths of both factories.
     */
    @Override
    public void close() {
        RequestContext.set(oldRequestContext);
    }
}
