/*
 * Exposes OpenAPI endpoints that let a development client read, compare and push Kingscript
 * sources for an application, plus a login check of environment, platform version and permission.
 * Reads go straight to ScriptDBHelper, while compareScripts can serve per-application hash maps
 * from ScriptCache. Every push goes through processAndPushScripts. It clears the cache entries of
 * the touched applications and Base64-decodes paths and contents unless they are flagged as
 * already decoded. It then groups the work by application and dispatches each group to
 * doMsPushScripts on that application's service, which writes through ScriptDBHelper. Applications
 * are identified by number at the API edge and by internal id inside the push pipeline.
 */
package kd.bos.kingscript.openapi.development;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.isv.ISVService;
import kd.bos.kingscript.console.plugin.KingScriptTreeViewHelper;
import kd.bos.kingscript.openapi.development.cache.ScriptCache;
import kd.bos.kingscript.openapi.development.helper.ScriptDBHelper;
import kd.bos.kingscript.openapi.development.model.SimpleScriptTreeNode;
import kd.bos.kingscript.openapi.development.util.SHA256Hasher;
import kd.bos.kingscript.vscode.DevPortalPermissionUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;

/**
 * Instance state is limited to the helpers below; scriptCache is the only one that both the
 * compare path and the push path touch.
 */
@ApiController(value = "kingscript-script", desc = "kingscript脚本")
public class ScriptService {

    private static final Logger logger = Logs.getLogger();

    private final KingScriptTreeViewHelper kingScriptTreeViewHelper = new KingScriptTreeViewHelper();

    /**
     * Per-application map of script path to SHA-256 hash, filled by compareScripts with type 0 and
     * cleared by clearCacheForApps before a push reaches the database.
     */
    private final ScriptCache scriptCache = ScriptCache.create();

    /**
     * Used for the existence lookup in pushScript and for the insert, update and delete calls in
     * doMsPushScripts; other reads go through ScriptDBHelper's static methods.
     */
    private final ScriptDBHelper scriptDBHelper = new ScriptDBHelper();

    /**
     * 搜索树
     *
     * @param followAppIds 关注应用id
     * @return 返回对应简单CustomApiResult
     */
    @ApiPostMapping("kingscript/dev/search/tree")
    public CustomApiResult<List<SimpleScriptTreeNode>> searchTree(@ApiParam("关注应用标识, 空则返回所有") Set<String> followAppIds) {
        logger.info("Searching script tree for app IDs: {}", followAppIds);
        // The helper builds the full project tree, and followAppIds is handed to the conversion;
        // only the root's children are returned, so the root node itself never reaches the client.
        TreeNode projectNode = kingScriptTreeViewHelper.buildTree();
        SimpleScriptTreeNode scriptTreeNode = SimpleScriptTreeNode.convertFromTreeNode(projectNode, followAppIds);
        return CustomApiResult.success(scriptTreeNode.getChildren());
    }

    /**
     * 搜索应用下的脚本
     *
     * @param appId 应用编码
     * @return 返回脚本路径-脚本内容映射map
     */
    @ApiPostMapping("kingscript/dev/search/scripts")
    public CustomApiResult<Map<String, String>> searchScripts(@ApiParam(value = "应用编码", required = true) String appId) {
        logger.info("Searching scripts for app ID: {}", appId);
        // The number is converted to the internal id first because the loader is keyed by that id;
        // the result maps each script path to its plain, unhashed content.
        Map<String, String> result = ScriptDBHelper.loadScriptByBizAppId(convertAppId(appId));
        return CustomApiResult.success(result);
    }

    /**
     * 获取脚本内容的hash值，用于比较脚本是否一致
     *
     * @param type    类型:0-按应用 1-按脚本
     * @param appId   应用编码
     * @param scripts 脚本路径
     * @return key:脚本路径 value:脚本hash值
     */
    @ApiPostMapping("kingscript/dev/compare/scripts")
    public CustomApiResult<Map<String, String>> compareScripts(@ApiParam(value = "类型:0-按应用 1-按脚本", required = true) int type,
                                                               @ApiParam("应用编码") String appId,
                                                               @ApiParam("脚本路径") List<String> scripts) {
        // Type 0 hashes a whole application and may reuse cached hashes, type 1 hashes only the
        // listed paths and recomputes them on every call, and any other value fails with code -1.
        if (type == 0) {
            String app = convertAppId(appId);
            // A number that resolves to a blank id is rejected before the cache is touched.
            if (StringUtils.isBlank(app)) {
                return CustomApiResult.fail("-1", "appid did not exsit");
            }
            // The lambda receives the internal id and builds the map for the cache, replacing each
            // content with its SHA-256 hash, so the client compares hashes of its local files
            // instead of whole contents.
            Map<String, String> result = scriptCache.getType(app, _appPkId -> {
                Map<String, String> scriptContexts = ScriptDBHelper.loadScriptByBizAppId(_appPkId);
                return scriptContexts.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey,
                                entry -> SHA256Hasher.hash(entry.getValue())));
            });
            return CustomApiResult.success(result);
        } else if (type == 1) {
            // No cache is involved here, so the hashes reflect what loadScriptByScriptPaths
            // returns on this call.
            Map<String, String> scriptContexts = ScriptDBHelper.loadScriptByScriptPaths(scripts);
            Map<String, String> result = scriptContexts.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            entry -> SHA256Hasher.hash(entry.getValue())));
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail("-1", "The parameter 'type' is invalid.");
    }

    /**
     * 推送
     *
     * @param appId         应用标识
     * @param addScripts    新增脚本
     * @param updateScripts 更新脚本
     * @param deleteScripts 删除脚本
     * @return 是否成功
     */
    @ApiPostMapping("kingscript/dev/push/scripts")
    public CustomApiResult<Boolean> pushScripts(@ApiParam(value = "应用标识", required = true) String appId,
                                                @ApiParam("新增脚本") Map<String, String> addScripts,
                                                @ApiParam("更新脚本") Map<String, String> updateScripts,
                                                @ApiParam("删除脚本") List<String> deleteScripts) {
        // Paths and contents arrive Base64-encoded; passing isDecode false makes
        // processAndPushScripts decode them. Failures surface as ScriptException rather than as a
        // false result.
        logger.info("Pushing scripts for app: {}", appId);
        pushScriptsInternal(appId, addScripts, updateScripts, deleteScripts, false);
        return CustomApiResult.success(true);
    }

    /**
     * 以数组形式推送脚本
     *
     * @param appId         应用标识
     * @param addScripts    新增脚本
     * @param updateScripts 更新脚本
     * @param deleteScripts 删除脚本
     * @return 是否成功
     */
    @ApiPostMapping("kingscript/dev/push/scriptarr")
    public CustomApiResult<Boolean> pushScriptArr(@ApiParam(value = "应用标识", required = true) String appId,
                                                @ApiParam("新增脚本") List<Map<String, String>> addScripts,
                                                @ApiParam("更新脚本") List<Map<String, String>> updateScripts,
                                                @ApiParam("删除脚本") List<String> deleteScripts) {
        logger.info("Pushing script array for app: {}", appId);
        Map<String, String> addScriptMap = mergeScriptMaps(addScripts);
        Map<String, String> updateScriptMap = mergeScriptMaps(updateScripts);
        pushScriptsInternal(appId, addScriptMap, updateScriptMap, deleteScripts, false);
        return CustomApiResult.success(true);
    }

    /**
     * Flattens a list of maps into one map; when a path appears more than once the later entry
     * wins, e.g. [{a.ks: X}, {a.ks: Y}] yields {a.ks: Y}. A null list becomes an empty map, which
     * pushScriptsInternal then treats as nothing to push.
     */
    private Map<String, String> mergeScriptMaps(List<Map<String, String>> scriptMaps) {
        if (scriptMaps == null) {
            return Collections.emptyMap();
        }
        return scriptMaps.stream()
                .flatMap(map -> map.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> v2));
    }

    /**
     * 推送脚本内部实现
     *
     * @param appNumber     应用标识
     * @param addScripts    新增脚本
     * @param updateScripts 更新脚本
     * @param deleteScripts 删除脚本
     * @param isDecode      是否已解码
     */
    @Deprecated
    private void pushScriptsInternal(String appNumber, Map<String, String> addScripts, Map<String, String> updateScripts, List<String> deleteScripts, boolean isDecode) {
        logger.info("Executing pushScriptsInternal for app: {}", appNumber);
        // The incoming identifier is an application number; everything after this line keys by the
        // internal id.
        String appId = convertAppId(appNumber);

        // Empty inputs are left null rather than wrapped, so clearCacheForApps, ScriptGroup and
        // doMsPushScripts all skip that kind of change for this app.
        Map<String, Map<String, String>> addScriptsByApp = null;
        if (MapUtils.isNotEmpty(addScripts)) {
            addScriptsByApp = new HashMap<>();
            addScriptsByApp.put(appId, addScripts);
        }
        Map<String, Map<String, String>> updateScriptsByApp = null;
        if (MapUtils.isNotEmpty(updateScripts)) {
            updateScriptsByApp = new HashMap<>();
            updateScriptsByApp.put(appId, updateScripts);
        }
        Map<String, List<String>> deleteScriptsByApp = null;
        if (CollectionUtils.isNotEmpty(deleteScripts)) {
            deleteScriptsByApp = new HashMap<>();
            deleteScriptsByApp.put(appId, deleteScripts);
        }
        // throwCompileExcept and clientType are forwarded through doMsPushScripts to the insert
        // and update calls of the database helper; isDecode decides decoding in
        // processAndPushScripts.
        Map<String, Object> extraParam = new HashMap<>(3);
        extraParam.put("throwCompileExcept", true);
        extraParam.put("clientType", "vscode");
        extraParam.put("isDecode", isDecode);
        processAndPushScripts(addScriptsByApp, updateScriptsByApp, deleteScriptsByApp, extraParam);
    }

    private void processAndPushScripts(Map<String, Map<String, String>> addScriptsByApp, Map<String, Map<String, String>> updateScriptsByApp, Map<String, List<String>> deleteScriptsByApp, Map<String, Object> extraParam) {
        // Cache entries are cleared up front using the app-id keys, which are not decoded; only
        // the nested paths and contents are.
        clearCacheForApps(addScriptsByApp, updateScriptsByApp, deleteScriptsByApp);

        Map<String, Map<String, String>> newAddScriptsByApp = addScriptsByApp;
        Map<String, Map<String, String>> newUpdateScriptsByApp = updateScriptsByApp;
        Map<String, List<String>> newDeleteScripts = deleteScriptsByApp;
        // A missing flag counts as false, so a caller must set isDecode to true to skip decoding.
        boolean isDecode = extraParam.get("isDecode") != null && (Boolean) extraParam.get("isDecode");
        if (!isDecode) {
            newAddScriptsByApp = decodeBase64AppScriptsMap(addScriptsByApp);
            newUpdateScriptsByApp = decodeBase64AppScriptsMap(updateScriptsByApp);
            newDeleteScripts = decodeBase64AppScriptsList(deleteScriptsByApp);
        }

        // Regroups the three per-kind maps into one ScriptGroup per app, so each app receives a
        // single dispatch carrying all its additions, updates and deletions.
        Map<String, ScriptGroup> groupScriptsByApp = ScriptGroup.groupScriptsByApp(newAddScriptsByApp, newUpdateScriptsByApp, newDeleteScripts);

        for (Map.Entry<String, ScriptGroup> scriptGroupEntry : groupScriptsByApp.entrySet()) {
            String appId = scriptGroupEntry.getKey();
            // Dispatch is routed by application number, so the id is converted back; the push for
            // each app then runs in that app's service via doMsPushScripts.
            String appNumber = convertAppNumber(appId);
            ScriptGroup scriptGroup = scriptGroupEntry.getValue();
            // Null is passed for any empty kind so the remote side skips it; extraParam travels
            // with the call unchanged.
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(appNumber,
                    "ScriptService",
                    "doMsPushScripts",
                    new Object[]{
                            scriptGroup.hasAddScripts() ? Collections.singletonMap(appId, scriptGroup.getAddScripts()) : null,
                            scriptGroup.hasUpdateScripts() ? Collections.singletonMap(appId, scriptGroup.getUpdateScripts()) : null,
                            scriptGroup.hasDeleteScripts() ? Collections.singletonMap(appId, scriptGroup.getDeleteScripts()) : null,
                            extraParam
                    });
            // A non-zero code stops the loop with the remote exceptionMsg; apps handled in earlier
            // iterations keep their changes, and HashMap iteration order decides which apps those
            // were.
            Integer statusCode = (Integer) result.get("code");
            if (statusCode != 0) {
                throw new ScriptException(String.valueOf(result.get("exceptionMsg")));
            }
        }
    }

    private void clearCacheForApps(Map<String, Map<String, String>> addScriptsByApp, Map<String, Map<String, String>> updateScriptsByApp, Map<String, List<String>> deleteScriptsByApp) {
        // Collects the union of app ids from all three maps, so an app touched by several kinds is
        // cleared once.
        Set<String> appsToInvalidate = new HashSet<>(1);
        if (addScriptsByApp != null) {
            appsToInvalidate.addAll(addScriptsByApp.keySet());
        }
        if (updateScriptsByApp != null) {
            appsToInvalidate.addAll(updateScriptsByApp.keySet());
        }
        if (deleteScriptsByApp != null) {
            appsToInvalidate.addAll(deleteScriptsByApp.keySet());
        }

        for (String appPkId : appsToInvalidate) {
            try {
                scriptCache.clearType(appPkId);
            } catch (Exception e) {
                throw new ScriptException(ResManager.loadKDString("当前目录下找不到脚本文件，请检查当前目录。", "ProjectGuidPlugin_11", "bos-kingscript-console", new Object[0]));
            }
        }
    }

    /**
     * 单脚本推送
     *
     * @param appId   应用标识
     * @param scripts 脚本内容
     * @return 是否成功
     */
    @ApiPostMapping("kingscript/dev/push/script")
    public CustomApiResult<Boolean> pushScript(@ApiParam(value = "新增脚本", required = true) String appId,
                                               @ApiParam("脚本内容") Map<String, String> scripts) {
        logger.info("Pushing single script for app: {}", appId);

        // An empty or null map is answered with success without touching the database or the
        // cache.
        if (MapUtils.isEmpty(scripts)) {
            return CustomApiResult.success(true);
        }

        // Paths are decoded and normalised first, because the existence lookup works on decoded
        // paths. Each path then lands on exactly one side: stored paths become updates and the
        // rest become additions. For example, with a.ks stored and b.ks not, {a.ks, b.ks} splits
        // into add {b.ks} and update {a.ks}.
        Map<String, String> decodedScripts = decodeScripts(scripts);
        Set<String> existPaths = scriptDBHelper.collectExistPaths(new ArrayList<>(decodedScripts.keySet()));
        Map<String, String> addScripts = filterScripts(decodedScripts, path -> !existPaths.contains(path));
        Map<String, String> updateScripts = filterScripts(decodedScripts, existPaths::contains);

        // isDecode true prevents a second decode; the empty delete list ends up null in
        // pushScriptsInternal, so nothing is deleted.
        pushScriptsInternal(appId, addScripts, updateScripts, Collections.emptyList(), true);
        return CustomApiResult.success(true);
    }

    /**
     * Decodes both key and value of each entry and turns backslashes in the key into slashes; if
     * two encoded keys decode to the same path, Collectors.toMap throws IllegalStateException.
     */
    private Map<String, String> decodeScripts(Map<String, String> scripts) {
        return scripts.entrySet().stream()
                .collect(Collectors.toMap(
                        script -> convertToUnixPath(decodeBase64(script.getKey())),
                        script -> decodeBase64(script.getValue())
                ));
    }

    /**
     * Returns a new map holding only the entries whose path passes the predicate; the input map is
     * left unchanged.
     */
    private Map<String, String> filterScripts(Map<String, String> scripts, Predicate<String> predicate) {
        return scripts.entrySet().stream()
                .filter(entry -> predicate.test(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * 检查当前环境、版本及用户的开发平台权限
     *
     * @param phone 手机号
     * @return 操作结果
     */
    @ApiPostMapping("kingscript/dev/login/checkPermission")
    public CustomApiResult<Map<String, Object>> checkPermission(@ApiParam("手机号") String phone) {
        // Checks run in a fixed order and the first failure wins: production environment (code
        // 102), then platform version, then permission (both code 101).
        if (EnvTypeHelper.isProductEnv()) {
            return CustomApiResult.fail("102", ResManager.loadKDString("当前环境是生产环境，不允许登录。", "ProjectGuidPlugin_6", "bos-kingscript-console", new Object[0]));
        }
        // Permission is evaluated up front but only decides the outcome after the version check
        // has passed.
        boolean permission = DevPortalPermissionUtil.hasPermission("47150e89000000ac");
        String isv = ISVService.getISVInfo().getId();
        String bosVersion = "";
        // If several rows match, the last one read wins. A failed query is only logged and leaves
        // bosVersion empty, and a query with no rows yields null. compareVersion treats both cases
        // as older than 7.0.1.
        String sql = "select fversion from t_bas_industry_version where fproductnumber = 'cosmic_bos';";
        try {
            bosVersion = DB.query(DBRoute.meta, sql, resultSet -> {
                String version = null;
                while (resultSet.next()) {
                    version = resultSet.getString("fversion");
                }
                return version;
            });
        } catch (Exception e) {
            logger.info("查询发布版本信息异常...", e);
        }
        int compareRes = compareVersion(bosVersion, "7.0.1");
        if (compareRes < 0) {
            return CustomApiResult.fail("101", ResManager.loadKDString("请使用苍穹7.0.1及以上的版本。", "ProjectGuidPlugin_12", "bos-kingscript-console", new Object[0]));
        }
        boolean existSrc = ScriptDBHelper.isExistSrcByISV();
        // These four values reach the client only when permission holds; otherwise they are
        // dropped and only the failure message is sent.
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("hasPerm", permission);
        resultMap.put("isv", isv);
        resultMap.put("existSrc", existSrc);
        resultMap.put("version", bosVersion);
        if (permission) {
            return CustomApiResult.success(resultMap);
        } else {
            return CustomApiResult.fail("101", ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "ProjectGuidPlugin_5", "bos-kingscript-console", new Object[0]));
        }
    }

    /* 仅返回比较结果
     *   正数 当前版本大于目标版本
     *   0 当前版本等于目标版本
     *   负数 当前版本小于目标版本
     **/
    public int compareVersion(String curVersion, String targetVersion) {
        // 未查到版本时按低于目标版本处理
        if (StringUtils.isBlank(curVersion)) {
            return -1;
        }
        // Compares dot-separated numeric parts from left to right, padding the shorter version
        // with zeros, and returns the difference of the first parts that differ. For example, 7.0
        // against 7.0.1 matches 7 and 0, then compares 0 with 1 and returns -1. 7.1 against 7.0.1
        // returns 1 at the second part. A non-numeric part such as 1-beta makes Integer.parseInt
        // throw NumberFormatException.
        String[] parts1 = curVersion.split("\\.");
        String[] parts2 = targetVersion.split("\\.");
        int maxLength = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < maxLength; i++) {
            int num1 = 0;
            int num2 = 0;
            if (i < parts1.length) {
                num1 = Integer.parseInt(parts1[i]);
            }
            if (i < parts2.length) {
                num2 = Integer.parseInt(parts2[i]);
            }
            if (num1 != num2) {
                return num1 - num2;
            }
        }
        return 0; // 如果所有部分都相同，版本号相等
    }

    /**
     * 推送已解码的脚本
     *
     * @param addScriptsByApp    新增脚本
     * @param updateScriptsByApp 更新脚本
     * @param deleteScriptsByApp 删除脚本
     */
    public void doPushScripts(Map<String, Map<String, String>> addScriptsByApp,
                              Map<String, Map<String, String>> updateScriptsByApp,
                              Map<String, List<String>> deleteScriptsByApp) {
        logger.info("Executing doPushScripts");
        // For callers that already hold decoded paths and contents keyed by app id; it shares the
        // whole pipeline, including cache clearing and per-app dispatch, but skips decoding.
        Map<String, Object> extraParam = new HashMap<>(3);
        extraParam.put("throwCompileExcept", true);
        extraParam.put("clientType", "vscode");
        extraParam.put("isDecode", true);
        processAndPushScripts(addScriptsByApp, updateScriptsByApp, deleteScriptsByApp, extraParam);
    }

    /**
     * 在微服务中执行脚本的新增、更新和删除
     *
     * @param addScriptsByApp    新增脚本
     * @param updateScriptsByApp 更新脚本
     * @param deleteScriptsByApp 删除脚本
     * @param extraParam         额外参数
     * @return 操作结果
     */
    public Map<String, Object> doMsPushScripts(Map<String, Map<String, String>> addScriptsByApp,
                                               Map<String, Map<String, String>> updateScriptsByApp,
                                               Map<String, List<String>> deleteScriptsByApp,
                                               Map<String, Object> extraParam) {
        logger.info("Executing micro-service push scripts");
        // Runs on the target service; the code starts at 0, and the caller reads code and
        // exceptionMsg from this map. Insert results are merged first and update results second,
        // so update entries overwrite insert entries under the same keys.
        Map<String, Object> result = new HashMap<>(2);
        result.put("code", 0);
        if (MapUtils.isNotEmpty(addScriptsByApp)) {
            Map<String, Object> insert = scriptDBHelper.insert(addScriptsByApp, extraParam);
            result.putAll(insert);
        }
        if (MapUtils.isNotEmpty(updateScriptsByApp)) {
            Map<String, Object> update = scriptDBHelper.update(updateScriptsByApp, extraParam);
            result.putAll(update);
        }
        if (MapUtils.isNotEmpty(deleteScriptsByApp)) {
            // Deletions run last, and their outcome is not added to the result.
            scriptDBHelper.delete(deleteScriptsByApp);
        }
        return result;
    }

    private Map<String, Map<String, String>> decodeBase64AppScriptsMap(Map<String, Map<String, String>> encodedAppScripts) {
        // Only nested path keys and contents are decoded, while the outer app-id key stays as it
        // is. A null or empty map is returned unchanged, so null stays null for ScriptGroup to
        // skip.
        if (MapUtils.isEmpty(encodedAppScripts)) {
            return encodedAppScripts;
        }

        return encodedAppScripts.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> entry.getValue().entrySet().stream()
                                .collect(Collectors.toMap(
                                        script -> convertToUnixPath(decodeBase64(script.getKey())),
                                        script -> decodeBase64(script.getValue())))));
    }

    private Map<String, List<String>> decodeBase64AppScriptsList(Map<String, List<String>> encodedAppScripts) {
        if (MapUtils.isEmpty(encodedAppScripts)) {
            return encodedAppScripts;
        }
        // Works like the map variant for deletion lists: each path is decoded and normalised, and
        // null or empty input passes through.
        return encodedAppScripts.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> entry.getValue().stream()
                                .map(script -> convertToUnixPath(decodeBase64(script)))
                                .collect(Collectors.toList())));
    }

    public String convertAppId(String appNumber) {
        // Maps an application number to its internal id; processAndPushScripts goes back the other
        // way with convertAppNumber.
        return AppReader.getAppIdByNumber(appNumber);
    }

    public String convertAppNumber(String appId) {
        // Prefers the number from the application info that getMasterAppInfo returns for this id,
        // and otherwise asks AppReader directly.
        AppInfo masterAppInfo = MetadataDao.getMasterAppInfo(appId);
        return masterAppInfo != null ? masterAppInfo.getNumber() : AppReader.getAppNumberById(appId);
    }

    private String decodeBase64(String str) {
        // Uses the standard Base64 alphabet and reads the bytes as UTF-8; for example YS5rcw==
        // becomes a.ks. Malformed input makes the decoder throw IllegalArgumentException, which
        // fails the whole push.
        byte[] decode = Base64.getDecoder().decode(str);
        return new String(decode, StandardCharsets.UTF_8);
    }

    private String convertToUnixPath(String path) {
        if (path == null) {
            return null;
        }
        // Replaces every backslash with a slash, e.g. src\a.ks becomes src/a.ks; a null path
        // passes through as null.
        return path.replace("\\", "/");
    }

    /**
     * Holds one application's additions, updates and deletions so they can be sent in a single
     * dispatch; a kind that was never set stays null.
     */
    static class ScriptGroup {
        private Map<String, String> addScripts;
        private Map<String, String> updateScripts;
        private List<String> deleteScripts;

        public static Map<String, ScriptGroup> groupScriptsByApp(Map<String, Map<String, String>> addScriptsByApp,
                                                                 Map<String, Map<String, String>> updateScriptsByApp,
                                                                 Map<String, List<String>> deleteScriptsByApp) {
            // Each input map has at most one entry per app id, so each setter runs at most once
            // per group; computeIfAbsent creates the group on the first kind seen for that app.
            Map<String, ScriptGroup> result = new HashMap<>();
            if (addScriptsByApp != null) {
                for (Map.Entry<String, Map<String, String>> entry : addScriptsByApp.entrySet()) {
                    String appId = entry.getKey();
                    result.computeIfAbsent(appId, k -> new ScriptGroup()).setAddScripts(entry.getValue());
                }
            }
            if (updateScriptsByApp != null) {
                for (Map.Entry<String, Map<String, String>> entry : updateScriptsByApp.entrySet()) {
                    String appId = entry.getKey();
                    result.computeIfAbsent(appId, k -> new ScriptGroup()).setUpdateScripts(entry.getValue());
                }
            }
            if (deleteScriptsByApp != null) {
                for (Map.Entry<String, List<String>> entry : deleteScriptsByApp.entrySet()) {
                    String appId = entry.getKey();
                    result.computeIfAbsent(appId, k -> new ScriptGroup()).setDeleteScripts(entry.getValue());
                }
            }
            return result;
        }

        public void setAddScripts(Map<String, String> addScripts) {
            this.addScripts = addScripts;
        }

        public void setUpdateScripts(Map<String, String> updateScripts) {
            this.updateScripts = updateScripts;
        }

        public void setDeleteScripts(List<String> deleteScripts) {
            this.deleteScripts = deleteScripts;
        }

        /**
         * The has methods treat null and empty alike, which lets the dispatch loop send null
         * instead of an empty collection.
         */
        public boolean hasAddScripts() {
            return MapUtils.isNotEmpty(addScripts);
        }

        public boolean hasUpdateScripts() {
            return MapUtils.isNotEmpty(updateScripts);
        }

        public boolean hasDeleteScripts() {
            return CollectionUtils.isNotEmpty(deleteScripts);
        }

        public Map<String, String> getAddScripts() {
            return addScripts;
        }

        public Map<String, String> getUpdateScripts() {
            return updateScripts;
        }

        public List<String> getDeleteScripts() {
            return deleteScripts;
        }
    }
}
