/*
 * Writes an audit record to bos_vscode_log for scripts added, updated or deleted in one call. Each
 * non-empty input gets its own record, so a call saves up to three. Every record starts from
 * createInstance, which stamps the session's user name and the current time. recordUserAction then
 * sets the localized operation name, joins the script names into a description capped at 1999
 * characters, and runs the "save" operation.
 */
package kd.bos.kingscript.vscode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;

public class VsCodeUtil {

    /**
     * Reads only the "userName" attribute from the session store and turns it into session info;
     * when that yields null, the literal "-1" is logged as the user.
     */
    private static String getUserNameBySession(String sessionId) {
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        Map<String, String> map = sessionDAO.getAttributesAsMap(new String[] { "userName" });
        SessionInfo pcSessionInfo = SessionManager.getSessionInfo(map);
        if (pcSessionInfo == null) {
            return "-1";
        }
        return pcSessionInfo.getUserName();
    }
    
    /**
     * Only the keys of the two maps are logged, never their values; a null or empty collection
     * produces no record for that category.
     */
    public static void recordUserAction(String session,Map<String, String> addScriptsMap,Map<String, String> updateScriptMap,List<String> deleteScriptList) {
        if (addScriptsMap != null && !addScriptsMap.isEmpty()) {
            StringBuilder addBuilder=new StringBuilder();
            Set<String> addStrs = addScriptsMap.keySet();
            for (String className : addStrs) {
                    // Each name is followed by one space, so keys "A" and "B" give "A B " with a
                    // trailing space.
                    addBuilder.append(className).append(' ');
            }
            DynamicObject dynamicObject = createInstance(session);
            dynamicObject.set("opname", ResManager.loadKDString("新增", "VsCodeUtil_0", "bos-kingscript-console"));
            // If every name is blank the builder holds only spaces, so this check skips the save
            // and nothing is logged for that category.
            if(StringUtils.isNotBlank(addBuilder)) {
            	// Caps the description at 1999 characters: a 2500-character list keeps its first
            	// 1999, while a 1998-character list is stored whole.
            	dynamicObject.set("opdesc", (addBuilder.length()<1999)?addBuilder.toString():addBuilder.subSequence(0, 1999));
            	OperationServiceHelper.executeOperate("save", "bos_vscode_log", new DynamicObject[] { dynamicObject }, OperateOption.create());
            }
        }
        if (updateScriptMap != null && !updateScriptMap.isEmpty()) {
            StringBuilder updateBuilder=new StringBuilder();
            Set<String> updateStrs = updateScriptMap.keySet();
            for (String className : updateStrs) {
            		updateBuilder.append(className).append(' ');
            }
            DynamicObject dynamicObject = createInstance(session);
            dynamicObject.set("opname", ResManager.loadKDString("修改", "VsCodeUtil_1", "bos-kingscript-console"));
            if(StringUtils.isNotBlank(updateBuilder)) {
            	dynamicObject.set("opdesc", (updateBuilder.length()<1999)?updateBuilder.toString():updateBuilder.subSequence(0, 1999));
            	OperationServiceHelper.executeOperate("save", "bos_vscode_log", new DynamicObject[] { dynamicObject }, OperateOption.create());
            }
        }
        if (deleteScriptList != null && !deleteScriptList.isEmpty()) {
            StringBuilder deleteBuilder=new StringBuilder();
            for (String className : deleteScriptList) {
                    deleteBuilder.append(className).append(' ');
            }
            DynamicObject dynamicObject = createInstance(session);
            // Same flow as the add and update blocks, but it iterates a list, so duplicate names
            // are logged each time they occur.
            dynamicObject.set("opname",ResManager.loadKDString("删除", "VsCodeUtil_2", "bos-kingscript-console"));
            if(StringUtils.isNotBlank(deleteBuilder)) {
            	dynamicObject.set("opdesc", (deleteBuilder.length()<1999)?deleteBuilder.toString():deleteBuilder.subSequence(0, 1999));
            	OperationServiceHelper.executeOperate("save", "bos_vscode_log", new DynamicObject[] { dynamicObject }, OperateOption.create());
            }
        }

    }

    private static DynamicObject createInstance(String session) {
       
        // Builds an empty record from the cached entity metadata; callers must set opname and
        // opdesc before saving.
        DynamicObject dynamicObject = (DynamicObject) EntityMetadataCache.getDataEntityType("bos_vscode_log").createInstance();
        
        dynamicObject.set("username", getUserNameBySession(session));
        // Stored as epoch milliseconds from the system clock.
        dynamicObject.set("opdate", System.currentTimeMillis());
        return dynamicObject;
    }
}
