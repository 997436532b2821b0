/*
 * Stores and loads script rows of the "ide_pluginscript" entity, always limited to rows whose
 * engine type is "1". Static loaders query by application id or script path, mostly through the
 * cached load, and return maps keyed by script path. The insert and update methods take scripts
 * grouped by application id and run the same sequence: build or load rows, compile them through
 * compileScript, blank the stored source when the current ISV is on the no-source list, then save.
 * compileScript writes the script type, encrypted compiled target and source map into those same
 * row objects before they are saved. Insert holds one distributed lock per path around its
 * duplicate check and save; update and delete then set or clear a per-path version in
 * ScriptVersionManager.
 */
package kd.bos.kingscript.openapi.development.helper;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.plugin.IConvertPlugIn;
import kd.bos.entity.botp.plugin.IWriteBackPlugIn;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.plugin.IOperationServicePlugIn;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.plugin.IPrintPlugin;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.compile.CompileResult;
import kd.sdk.kingscript.engine.compile.CompileTool;
import kd.sdk.kingscript.lib.crypto.CryptoUtil;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.util.Tuple;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class ScriptDBHelper {

    private static final Logger logger = Logs.getLogger();

    private static final String ENTITY_NAME = "ide_pluginscript";

    private static final String ROW_KEY_NAME = "RowKey";

    //文本
    //脚本编号
    private static final String SCRIPTNUMBER = "scriptnumber";

    //HTML
    private static final String CODE = "kingscripteditap";

    //脚本名
    private static final String SCRIPT_NAME = "scriptName";

    //描述
    private static final String DESCRIPTION = "description";

    //实体名
    private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";

    //文本
    //脚本名称
    private static final String TXT_SCRIPTNAME = "txt_scriptname";

    //文本
    //脚本编号
    private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";

    //标签文本
    // 脚本源码
    private static final String TXT_SCRIPTCONTENT = "txt_scriptcontext";

    /**
     * tag存储
     */
    private static final String TXT_SCRIPTCONTENT_TAG = "txt_scriptcontext_tag";
    /**
     * Fields that receive compileScript output: the encrypted compiled target and the source map.
     */
    private static final String TXT_SCRIPTCOMPILE_TAG = "txt_scriptcompile_tag";
    private static final String TXT_SCRIPTSRCMAP_TAG = "txt_scriptsrcmap_tag";

    //文本
    //所属应用
    private static final String KEY_BIZAPPID = "bizappid";

    //所属业务单元
    private static final String KEY_BIZUNITID = "bizunitid";

    //类路径
    private static final String CLASSNAME = "classname";

    //修改时间
    private static final String MODIFYDATE = "modifydate";

    //修改者id
    private static final String MODIFIER_ID = "modifier_id";

    //脚本模块path
    private static final String SCRIPTMODULE = "scriptmodule";

    private static final String ENGINETYPE = "enginetype";

    //下拉
    //脚本类型
    private static final String SCRIPT_TYPE = "scriptType";

    //创建人
    private static final String CREATER = "creater";
    //创建时间
    private static final String CREATEDATE = "createdate";
    //修改人
    private static final String MODIFIER = "modifier";

    private static final String ID = "id";
    private static final String ISV = "isv";

    /**
     * Pattern used to build second-precision Timestamps for the create and modify dates, so
     * milliseconds are always zero.
     */
    private static final String DATEFM = "yyyy-MM-dd HH:mm:ss";
    /**
     * Export name whose object's class decides the script type code in getScriptType.
     */
    private static final String PLUGIN = "plugin";


    private static final String CBOX_SCRIPT_TYPE = "cbox_script_type";

    private static final String SUCCESS_OBJ = "successObj";
    /**
     * Result-map key for the status: 0 success, 1 compile failure after saving, 2 duplicate path
     * or lock timeout with nothing saved.
     */
    private static final String STATUS_CODE = "code";

    /**
     * extraParam key; only a Boolean true enables rethrowing engine errors and drops successObj
     * from the result.
     */
    private static final String THROW_COMPILE_EXCEPT = "throwCompileExcept";
    private static final String EXCEPTION_MSG = "exceptionMsg";
    private static final String CLIENT_TYPE = "clientType";
    private static final String EDITOR = "editor";

    private static DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Per-tenant cache of the configured no-source ISV list, keyed by tenant id as text and
     * emptied by the static observer below.
     */
    private static final Map<String, String> noSrcISVByTenant = new ConcurrentHashMap<>();
    /**
     * Built-in ISV ids that are always on the no-source list, whatever the configuration says.
     */
    private static String[] FIX_NO_SRC_ISV = new String[]{"kingdee", "kdxk"};

    private static String KINGSCRIPT_PUSH_NOSRC = "kingscript.push.nosrc";

    /**
     * Plain holder for an application id, script path and modify time, with the time kept as text.
     */
    public static class SimpleScriptInfo {

        private String bizappid;

        private String scriptPath;

        private String modifytime;

        public void setBizappid(String bizappid) {
            this.bizappid = bizappid;
        }

        public void setScriptPath(String scriptPath) {
            this.scriptPath = scriptPath;
        }

        public void setModifytime(String modifytime) {
            this.modifytime = modifytime;
        }

        public String getBizappid() {
            return bizappid;
        }

        public String getScriptPath() {
            return scriptPath;
        }

        public String getModifytime() {
            return modifytime;
        }
    }


    static {
        // The list is read per tenant, on first use under that tenant's request context. A change
        // of the setting drops every tenant's list, so the next use reads it again.
        ConfigurationUtil.observeChange(KINGSCRIPT_PUSH_NOSRC,
            (key, newValue) -> noSrcISVByTenant.clear());
    }

    /**
     * Reads the tenant from the current request, so it needs a request context. String.valueOf
     * turns a null tenant id into the key "null". defaultString stores an empty string when the
     * setting is missing, so the absence is cached too and not read again on every call.
     */
    private static String getNoSrcISV() {
        String tenantId = RequestContext.get().getTenantId();
        return noSrcISVByTenant.computeIfAbsent(String.valueOf(tenantId),
            key -> StringUtils.defaultString(SystemPropertyUtils.getProptyByTenant(KINGSCRIPT_PUSH_NOSRC, tenantId)));
    }


    /**
     * The first call on a page computes the map and stores it as JSON under a fixed page-cache
     * key. Later calls on the same page return the deserialized JSON, so scripts saved after that
     * first call stay invisible to that page.
     */
    public static Map<String, List<String>> loadScriptPathByBizAppIdFromCache(IPageCache pageCache) {
        String resultJson = pageCache.get("loadScriptPathByBizAppIdFromCache");
        if (StringUtils.isNotBlank(resultJson)) {
            return SerializationUtils.fromJsonString(resultJson, Map.class);
        }
        Map<String, List<String>> result = loadScriptPathByBizAppId();
        pageCache.put("loadScriptPathByBizAppIdFromCache", SerializationUtils.toJsonString(result));
        return result;
    }

    /**
     * Reads every engine-type-1 row without going through the cache, sorted by modify date
     * descending. Each list is grouped by application id and therefore holds class paths newest
     * first. No rows gives an empty map.
     */
    private static Map<String, List<String>> loadScriptPathByBizAppId() {
        QFilter[] qFilters = new QFilter[]{
                new QFilter(ENGINETYPE, "=", "1")
        };
        String selectProperties = ID + ", " + CLASSNAME + ", " + KEY_BIZAPPID + ", " + ENGINETYPE + ", " + MODIFYDATE;

        // 如果不查询tag字段，则不需要缓存
        DynamicObject[] pluginscripts = BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties, qFilters, "modifydate desc");

        Map<String, List<String>> allResult = new HashMap<>();
        if (pluginscripts != null && pluginscripts.length > 0) {
            for (DynamicObject data : pluginscripts) {
                String bizappid = data.getString(KEY_BIZAPPID);
                List<String> result = allResult.computeIfAbsent(bizappid, s -> new ArrayList<>());
                String scriptPath = data.getString(CLASSNAME);
                result.add(scriptPath);
            }
        }
        return allResult;
    }


    /**
     * Returns path to stored source for one application, counting only rows owned by the current
     * ISV.
     */
    public static Map<String, String> loadScriptByBizAppId(String bizappid) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter(ENGINETYPE, "=", "1")
                        .and(new QFilter(KEY_BIZAPPID, "=", bizappid))
        };
        String selectProperties = ID + ", " + CLASSNAME + ", " + TXT_SCRIPTCONTENT_TAG + ", " + KEY_BIZAPPID + ", " + ENGINETYPE + ", " + ISV;

        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, selectProperties, qFilters);
        Map<String, String> result = new HashMap<>(pluginscripts.size());
        // Uses ISVServiceHelper here, while the write paths use ISVService to read the ISV id.
        String currentISV = ISVServiceHelper.getISVInfo().getId();
        for (DynamicObject data : pluginscripts.values()) {
            // 先做取出，然后做包含判断
            String scriptPath = data.getString(CLASSNAME);
            String scriptContext = data.getString(TXT_SCRIPTCONTENT_TAG);
            String isv = data.getString(ISV);
            // Rows from other ISVs are skipped before the duplicate check, so they never raise the
            // warning.
            if (!StringUtils.equals(isv, currentISV)) {
                continue;
            }

            // Two rows with the same path only log a warning; the one met later overwrites the
            // earlier.
            if (result.containsKey(scriptPath)) {
                logger.warn("warn " + ScriptDBHelper.class.getName() + ".loadScriptByBizAppId");
            }

            result.put(scriptPath, scriptContext);
        }

        return result;
    }


    /**
     * Same as loadScriptByBizAppId but filtered by path across every application, with no ISV
     * filter.
     */
    public static Map<String, String> loadScriptByScriptPaths(List<String> scriptPaths) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter(ENGINETYPE, "=", "1").and(new QFilter(CLASSNAME, "in", scriptPaths))
        };
        String selectProperties = ID + ", " + CLASSNAME + ", " + TXT_SCRIPTCONTENT_TAG + ", " + KEY_BIZAPPID + ", " + ENGINETYPE;

        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, selectProperties, qFilters);
        Map<String, String> result = new HashMap<>(pluginscripts.size());
        for (DynamicObject data : pluginscripts.values()) {
            String scriptPath = data.getString(CLASSNAME);
            String scriptContext = data.getString(TXT_SCRIPTCONTENT_TAG);

            if (result.containsKey(scriptPath)) {
                logger.warn("warn " + ScriptDBHelper.class.getName() + ".loadScriptByScriptPaths");
            }
            result.put(scriptPath, scriptContext);
        }

        return result;
    }


    /**
     * Loads full rows (no property list) for the given paths in one application, so that update
     * and delete can change, save or delete them; paths without a row are simply missing from the
     * map.
     */
    public static Map<String, DynamicObject> loadSimpleScriptByPaths(String appPkId, List<String> scriptPaths) {

        QFilter[] qFilters = new QFilter[]{
                new QFilter(ENGINETYPE, "=", "1").and(
                        new QFilter(KEY_BIZAPPID, "=", appPkId))
                        .and(new QFilter(CLASSNAME, "in", scriptPaths))
        };

        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, qFilters);
        Map<String, DynamicObject> result = new HashMap<>(pluginscripts.size());
        for (DynamicObject data : pluginscripts.values()) {
            String scriptPath = data.getString(CLASSNAME);

            if (result.containsKey(scriptPath)) {
                logger.warn("warn " + ScriptDBHelper.class.getName() + ".loadSimpleScriptByPaths");
            }

            result.put(scriptPath, data);
        }

        return result;
    }

    /**
     * Returns the primary keys, as text, of every engine-type-1 row in the application.
     */
    public static List<String> loadPrimaryScriptByBizAppId(String appPkId) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter(ENGINETYPE, "=", "1").and(
                        new QFilter(KEY_BIZAPPID, "=", appPkId))

        };

        String selectProperties = ID;
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, selectProperties, qFilters);

        return pluginscripts.values().stream().map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.toList());
    }

    public static List<String> loadPrimaryScriptByPaths(List<String> scriptPaths) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter(ENGINETYPE, "=", "1").and(
                        new QFilter(CLASSNAME, "in", scriptPaths))
        };

        String selectProperties = ID;
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, selectProperties, qFilters);

        return pluginscripts.values().stream().map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.toList());
    }

    /**
     * Returns which of the given paths already have an engine-type-1 row.
     */
    public static Set<String> loadExistScriptPaths(List<String> scriptPaths) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter(ENGINETYPE, "=", "1").and(
                        new QFilter(CLASSNAME, "in", scriptPaths))
        };

        String selectProperties = ID + ", " + CLASSNAME;
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, selectProperties, qFilters);

        return pluginscripts.values().stream().map(x -> x.getString(CLASSNAME)).collect(Collectors.toSet());
    }


    /**
     * Returns false when the current ISV id is in the built-in list or in the configured
     * comma-separated list; for example setting "a,b" with ISV "b" gives false. StringUtils.split
     * skips empty pieces but does not trim, so "a, b" yields " b", which never matches "b".
     */
    public static boolean isExistSrcByISV() {
        String isv = ISVService.getISVInfo().getId();
        List<String> splitISVKeys = new ArrayList<>(Arrays.asList(FIX_NO_SRC_ISV));
        String noSrcISV = getNoSrcISV();
        if (StringUtils.isNotBlank(noSrcISV)) {
            splitISVKeys.addAll(Arrays.asList(StringUtils.split(noSrcISV, ",")));
        }

        if (splitISVKeys.contains(isv)) {
            return false;
        }

        return true;
    }

    @Deprecated
    public Map<String, Object> insert(Map<String, Map<String, String>> scriptsByAppid) {
        Map<String, Object> extraParam = new HashMap<>(1);
        extraParam.put(THROW_COMPILE_EXCEPT, false);
        return insert(scriptsByAppid, extraParam);
    }


    /**
     * Input maps application id to path to source. Returns code 0 with no save for null or empty
     * input. Any row whose path already exists, checked before and after locking, makes it return
     * code 2 without saving anything.
     */
    public Map<String, Object> insert(Map<String, Map<String, String>> scriptsByAppid, Map<String, Object> extraParam) {
        Map<String, Object> result = new HashMap<>(10);
        result.put(STATUS_CODE, 0);
        if (MapUtils.isEmpty(scriptsByAppid)) {
            return result;
        }

        List<DynamicObject> datas = new LinkedList<>();
        for (Map.Entry<String, Map<String, String>> entry : scriptsByAppid.entrySet()) {
            // Applications with no scripts are skipped, so every built row carries a path.
            if (MapUtils.isEmpty(entry.getValue())) {
                continue;
            }

            // Rows are only built here; nothing is saved until every check has passed.
            List<DynamicObject> datasByAppid = collectionNewData(entry.getKey(), entry.getValue(), extraParam);
            datas.addAll(datasByAppid);
        }


        List<String> classPaths = datas.stream().map(x -> x.getString(CLASSNAME)).collect(Collectors.toList());
        QFilter qFilter = new QFilter(CLASSNAME, "in", classPaths);
        // Unlocked pre-check that matches on path alone, whatever the row's application or engine
        // type.
        boolean exists = QueryServiceHelper.exists(ENTITY_NAME, qFilter.toArray());

        if (exists) {
            result.put(STATUS_CODE, 2);
            result.put(EXCEPTION_MSG, "Data with the same script path already exists in the database. Duplicate entries are not allowed. Please check data compliance.");
            return result;
        }

        // A non-Boolean value under this key throws ClassCastException at the cast.
        boolean throwCompileExcept = extraParam.get(THROW_COMPILE_EXCEPT) != null && (boolean) extraParam.get(THROW_COMPILE_EXCEPT);

        // Compiles before the source is blanked below, so compiled output is produced even for
        // ISVs that do not keep source.
        Tuple<Boolean, String> compileResult = compileScript(datas, throwCompileExcept);
        Boolean compileSuccess = compileResult.getKey();
        String compileException = compileResult.getValue();


        // isv在免源码名单中时，不存储源码
        String isv = ISVService.getISVInfo().getId();
        List<String> splitISVKeys = new ArrayList<>(Arrays.asList(FIX_NO_SRC_ISV));
        String noSrcISV = getNoSrcISV();
        if (StringUtils.isNotBlank(noSrcISV)) {
            splitISVKeys.addAll(Arrays.asList(StringUtils.split(noSrcISV, ",")));
        }
        // Same list rule as isExistSrcByISV: for listed ISVs the saved row keeps only the compiled
        // target and source map.
        if (splitISVKeys.contains(isv)) {
            // 不插入源码
            datas.forEach((dynObj) -> dynObj.set(TXT_SCRIPTCONTENT_TAG, ""));
        }

        // Holds the locks taken so far so that the finally block can release them, including on
        // the timeout return.
        List<DLock> locks = new ArrayList<>(classPaths.size());
        Object[] successObj;
        try {
            // 加锁阶段
            for (String path : classPaths) {
                // One lock per path, taken in list order. Each attempt waits up to 101000 ms, and
                // the first timeout returns code 2.
                DLock lock = DLock.create("vscode_insert_" + path);
                if (lock.tryLock(101000L)) {
                    locks.add(lock);
                } else {
                    result.put(STATUS_CODE, 2);
                    result.put(EXCEPTION_MSG, "Require locks timeout, try later please.");
                    return result;
                }
            }

            // 加锁之后，做二次判断，保证数据的唯一性
            boolean existsAfterLock = QueryServiceHelper.exists(ENTITY_NAME, qFilter.toArray());
            if (existsAfterLock) {
                result.put(STATUS_CODE, 2);
                result.put(EXCEPTION_MSG, "Data with the same script path already exists in the database. Duplicate entries are not allowed. Please check data compliance.");
                return result;
            }

            successObj = SaveServiceHelper.save(datas.toArray(new DynamicObject[]{}));
        } finally {

            // Runs on every exit from the try block, including the early returns above.
            locks.forEach(DLock::unlock);
        }


        // The saved objects are returned only when compile exceptions are not rethrown.
        if (!throwCompileExcept) {
            result.put(SUCCESS_OBJ, Arrays.asList(successObj));
        }

        // A compile failure does not stop the save: rows are already stored, possibly without
        // compiled output, and only the code becomes 1.
        if (!compileSuccess) {
            result.put(STATUS_CODE, 1);
            result.put(EXCEPTION_MSG, compileException);
        }

        return result;
    }

    /**
     * Used only to turn a row's modify date into the millisecond value stored as the script
     * version.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Deprecated
    public Map<String, Object> update(Map<String, Map<String, String>> scriptsByAppid) {
        Map<String, Object> extraParam = new HashMap<>(1);
        extraParam.put(THROW_COMPILE_EXCEPT, false);
        return update(scriptsByAppid, extraParam);
    }


    /**
     * Only paths that already have a row in the given application are updated; unknown paths are
     * silently ignored. Rows are saved even when compilation fails, and a version is then set for
     * each saved path.
     */
    public Map<String, Object> update(Map<String, Map<String, String>> scriptsByAppid, Map<String, Object> extraParam) {
        Map<String, Object> result = new HashMap<>(10);
        result.put(STATUS_CODE, 0);
        if (MapUtils.isEmpty(scriptsByAppid)) {
            return result;
        }

        List<Map<String, DynamicObject>> datasByPathList = new LinkedList<>();
        List<DynamicObject> datas = new LinkedList<>();
        for (Map.Entry<String, Map<String, String>> entry : scriptsByAppid.entrySet()) {
            if (MapUtils.isEmpty(entry.getValue())) {
                continue;
            }

            // The loaded row objects are kept in datasByPathList because the version loop at the
            // end reads their new modify dates.
            Map<String, DynamicObject> datasByPath = loadSimpleScriptByPaths(entry.getKey(), new ArrayList<>(entry.getValue().keySet()));
            datasByPathList.add(datasByPath);


            for (Map.Entry<String, DynamicObject> dataEntry : datasByPath.entrySet()) {
                String scriptPath = dataEntry.getKey();
                DynamicObject data = dataEntry.getValue();
                String scriptContext = entry.getValue().get(scriptPath);

                data.set(TXT_SCRIPTCONTENT_TAG, scriptContext);
                // 源码字段填空格占位
                data.set(TXT_SCRIPTCONTENT, " ");
                data.set(ENGINETYPE, "1");
                data.set(MODIFIER, Long.valueOf(RequestContext.get().getUserId()));
                // Formatting with DATEFM drops the milliseconds, so this is the current time
                // truncated to whole seconds.
                data.set(MODIFYDATE, Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));

                // An existing owner ISV is kept; only a blank one is filled with the current ISV.
                String isv = data.getString(ISV);
                if (StringUtils.isBlank(isv)) {
                    isv = ISVService.getISVInfo().getId();
                    data.set(ISV, isv);
                }


                // The value must be a String, or the cast throws. For the editor, name,
                // description and number are overwritten and set to null when their keys are
                // absent.
                String clientType = (String) extraParam.get(CLIENT_TYPE);
                // 如果是编辑器，则需要增加脚本描述等
                if (StringUtils.isNotBlank(clientType) && EDITOR.equals(clientType)) {
                    // 脚本名称
                    data.set(TXT_SCRIPTNAME, extraParam.get(SCRIPT_NAME));
                    // 描述
                    data.set(DESCRIPTION, extraParam.get(DESCRIPTION));
                    // 脚本编号
                    data.set(TXT_SCRIPTNUMBER, extraParam.get(SCRIPTNUMBER));

                }

                datas.add(data);
            }
        }

        // Same Boolean rule as in insert.
        boolean throwCompileExcept = extraParam.get(THROW_COMPILE_EXCEPT) != null && (boolean) extraParam.get(THROW_COMPILE_EXCEPT);

        Tuple<Boolean, String> compileResult = compileScript(datas, throwCompileExcept);
        Boolean compileSuccess = compileResult.getKey();
        String compileException = compileResult.getValue();


        // isv在免源码名单中时，不存储源码
        String isv = ISVService.getISVInfo().getId();
        List<String> splitISVKeys = new ArrayList<>(Arrays.asList(FIX_NO_SRC_ISV));
        String noSrcISV = getNoSrcISV();
        if (StringUtils.isNotBlank(noSrcISV)) {
            splitISVKeys.addAll(Arrays.asList(StringUtils.split(noSrcISV, ",")));
        }
        if (splitISVKeys.contains(isv)) {
            // 不插入源码
            datas.forEach((dynObj) -> dynObj.set(TXT_SCRIPTCONTENT_TAG, ""));
        }

        // Saves even when compileSuccess is false, with the old compiled target left in place for
        // rows whose compile produced none.
        SaveServiceHelper.update(datas.toArray(new DynamicObject[]{}));
        if (!throwCompileExcept) {
            result.put(SUCCESS_OBJ, datas);
        }

        if (!compileSuccess) {
            result.put(STATUS_CODE, 1);
            result.put(EXCEPTION_MSG, compileException);
        }

        for (Map<String, DynamicObject> datasByPath : datasByPathList) {
            for (Map.Entry<String, DynamicObject> dataEntry : datasByPath.entrySet()) {
                String scriptPath = dataEntry.getKey();
                DynamicObject data = dataEntry.getValue();

                // Reads the modify date just set above, since these are the same row objects.
                Date modifyDate = data.getDate(MODIFYDATE);
                long version = System.currentTimeMillis();
                if (modifyDate != null) {
                    try {
                        // Formatting and parsing with the millisecond pattern keeps the instant,
                        // so a date of 10:15:30.000 gives that instant's epoch milliseconds as the
                        // version. Current time is used only when the date is null.
                        version = dateFormat.parse(dateFormat.format(modifyDate)).getTime();
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }
                ScriptVersionManager.setVersion(scriptPath, String.valueOf(version), null);
            }
        }
        return result;
    }


    /**
     * Deletes the rows matching each application id and path. Version clearing runs for every
     * listed path, even for paths that had no row in that application.
     */
    public void delete(Map<String, List<String>> scriptsByAppid) {
        if (MapUtils.isEmpty(scriptsByAppid)) {
            return;
        }

        List<Object> pkIds = new LinkedList<>();
        List<String> scriptPaths = new ArrayList<>(10);
        for (Map.Entry<String, List<String>> entry : scriptsByAppid.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            scriptPaths.addAll(entry.getValue());

            Map<String, DynamicObject> datasByPath = loadSimpleScriptByPaths(entry.getKey(), entry.getValue());

            for (DynamicObject data : datasByPath.values()) {
                pkIds.add(data.getPkValue());
            }
        }

        // With no matching rows, this is called with an empty key array.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY_NAME), pkIds.toArray());

        for (String scriptPath : scriptPaths) {
            ScriptVersionManager.clearVersion(scriptPath, null);
        }
    }


    /**
     * Builds one unsaved row per path-to-source entry of a single application.
     */
    private List<DynamicObject> collectionNewData(String appPkId, Map<String, String> scripts, Map<String, Object> extraParam) {
        List<DynamicObject> datas = new ArrayList<>(scripts.size());
        for (Map.Entry<String, String> entry : scripts.entrySet()) {
            DynamicObject data = buildNewData(appPkId, entry.getKey(), entry.getValue(), extraParam);
            datas.add(data);
        }

        return datas;
    }


    /**
     * 编译脚本
     *
     * @param datas
     * @return KEY: boolean 编译成功或失败
     * VALUE: 失败信息
     */
    private Tuple<Boolean, String> compileScript(List<DynamicObject> datas, boolean throwCompileExcept) {
        Tuple<Boolean, String> result = new Tuple<>(false, "");

        Map<String, String> tsSourceMap = new HashMap<>(10);

        Map<String, DynamicObject> saveDynObjDict = new HashMap<>(10);
        for (DynamicObject data : datas) {
            String scriptContext = data.getString(TXT_SCRIPTCONTENT_TAG);
            String scriptPath = data.getString(CLASSNAME);

            // Rows with a blank path or blank source are left out of compilation and keep their
            // current compile fields; with a duplicate path, the later row wins.
            if (StringUtils.isNotBlank(scriptPath) && StringUtils.isNotBlank(scriptContext)) {
                tsSourceMap.put(scriptPath, scriptContext);
                saveDynObjDict.put(scriptPath, data);
            }
        }

        // Nothing to compile counts as failure, so callers report code 1 with this message.
        if (tsSourceMap.isEmpty()) {
            result.setValue("No source find to compile.");
            return result;
        }


        Map<String, CompileResult> compileResultMap = new HashMap<>(10);
        // try-with-resources closes the engine after compiling.
        try (KingScriptEngine engine = ProjectInitializerManager.getEngine(false)) {
            if (engine != null) {
                compileResultMap = CompileTool.compile(engine, tsSourceMap);
            }
        } catch (Throwable t) {
            if (throwCompileExcept) {
                // Rethrows any Throwable from engine creation or compilation, so no row of the
                // batch gets saved.
                throw t;
            } else {
                result.setValue(t.toString());
                return result;
            }
        }


        for (Map.Entry<String, CompileResult> entry : compileResultMap.entrySet()) {
            String scriptPath = entry.getKey();

            // Each compile result is matched to its row by path, which assumes every returned path
            // was in the input map.
            CompileResult compileResult = compileResultMap.get(scriptPath);
            Map<String, Object> exports = compileResult.getExports();

            DynamicObject scriptObj = saveDynObjDict.get(scriptPath);
            scriptObj.set(CBOX_SCRIPT_TYPE, getScriptType(exports));

            String compiledScript = compileResult.getTarget();
            if (StringUtils.isNotBlank(compiledScript)) {
                // The compiled target is stored only in encrypted form, using the key name
                // "default".
                String encryptedScript = CryptoUtil.encrypt("default", compiledScript);
                scriptObj.set(TXT_SCRIPTCOMPILE_TAG, encryptedScript);
            }

            if (StringUtils.isNotBlank(compileResult.getSourceMapping())) {
                scriptObj.set(TXT_SCRIPTSRCMAP_TAG, compileResult.getSourceMapping());
            }
        }

        result.setKey(true);
        return result;
    }

    /**
     * Maps the class of the "plugin" export to a stored type code. The first matching check wins,
     * so a class that implements several of these interfaces gets the code of the earliest one. No
     * export and no match both give "6", the same default that new rows get.
     */
    private String getScriptType(Map<String, Object> exports) {

        if (exports.get(PLUGIN) == null) {
            return "6";
        }

        Class<?> clazz = exports.get(PLUGIN).getClass();
        if (IBillPlugin.class.isAssignableFrom(clazz)) {
            return "2";
        } else if (IListPlugin.class.isAssignableFrom(clazz)) {
            return "3";
        } else if (IOperationServicePlugIn.class.isAssignableFrom(clazz)) {
            return "4";
        } else if (IConvertPlugIn.class.isAssignableFrom(clazz)) {
            return "10";
        } else if (IWriteBackPlugIn.class.isAssignableFrom(clazz)) {
            return "11";
        } else if (IPrintPlugin.class.isAssignableFrom(clazz)) {
            return "12";
        } else if (IImportDataPlugin.class.isAssignableFrom(clazz)) {
            return "13";
        } else if (IFormPlugin.class.isAssignableFrom(clazz)) {
            return "1";
        } else {
            return "6";
        }

    }

    /**
     * Name, number and module are derived from the path, and the editor client may override them
     * along with type and business unit. A fresh short id is generated, and the row is stamped
     * with the current user and a second-precision time as both creator and modifier.
     */
    private DynamicObject buildNewData(String appId, String scriptPath, String scriptContext, Map<String, Object> extraParam) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        dynamicObject.set(ENGINETYPE, "1");
        dynamicObject.set(ID, Uuid8.generateShortUuid());
        dynamicObject.set(TXT_SCRIPTNAME, extractScriptName(scriptPath));
        dynamicObject.set(TXT_SCRIPTNUMBER, extractScriptName(scriptPath));
        dynamicObject.set(DESCRIPTION, "");
        dynamicObject.set(SCRIPTMODULE, extractScriptModule(scriptPath));
        dynamicObject.set(CBOX_SCRIPT_TYPE, "6");
        dynamicObject.set(KEY_BIZUNITID, "");


        // Must be a String, or the cast throws; when it is the editor, extraParam keys that are
        // absent set the fields to null.
        String clientType = (String) extraParam.get(CLIENT_TYPE);
        // 如果是编辑器，则需要增加脚本描述等
        if (StringUtils.isNotBlank(clientType) && EDITOR.equals(clientType)) {
            // 脚本名称
            dynamicObject.set(TXT_SCRIPTNAME, extraParam.get(SCRIPT_NAME));
            // 描述
            dynamicObject.set(DESCRIPTION, extraParam.get(DESCRIPTION));
            // 脚本编号
            dynamicObject.set(TXT_SCRIPTNUMBER, extraParam.get(SCRIPTNUMBER));

            // 脚本模块
            dynamicObject.set(SCRIPTMODULE, extraParam.get(SCRIPTMODULE));

            // 脚本类型
            dynamicObject.set(CBOX_SCRIPT_TYPE, extraParam.get(SCRIPT_TYPE));

            dynamicObject.set(KEY_BIZUNITID, extraParam.get(KEY_BIZUNITID));


        }


        dynamicObject.set(KEY_BIZAPPID, appId);
        dynamicObject.set(CLASSNAME, scriptPath);
        dynamicObject.set(TXT_SCRIPTCONTENT_TAG, scriptContext);
        // 源码字段填空格占位
        dynamicObject.set(TXT_SCRIPTCONTENT, " ");
        // RequestContext user id is parsed with Long.valueOf, which throws for non-numeric text.
        dynamicObject.set(CREATER, Long.valueOf(RequestContext.get().getUserId()));
        dynamicObject.set(CREATEDATE, Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
        dynamicObject.set(MODIFIER, Long.valueOf(RequestContext.get().getUserId()));
        dynamicObject.set(MODIFYDATE, Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));


        // Filled with the current ISV when the new object's isv is blank.
        String isv = dynamicObject.getString(ISV);
        if (StringUtils.isBlank(isv)) {
            isv = ISVService.getISVInfo().getId();
            dynamicObject.set(ISV, isv);
        }

        return dynamicObject;
    }


    /**
     * Takes the last path segment without its final extension, e.g. "src/demo/Foo.ts" gives "Foo".
     * A path without a slash is returned whole, extension included ("Foo.ts" stays "Foo.ts"). A
     * segment starting with a dot, such as ".env", is kept as is because dotIndex is 0.
     */
    private static String extractScriptName(String scriptPath) {
        int lastSlashIndex = scriptPath.lastIndexOf('/');
        if (lastSlashIndex == -1) {
            return scriptPath;
        } else {
            String scriptName = scriptPath.substring(lastSlashIndex + 1);
            int dotIndex = scriptName.lastIndexOf('.');
            if (dotIndex > 0) {
                return scriptName.substring(0, dotIndex);
            } else {
                return scriptName;
            }
        }
    }

    private String extractScriptModule(String scriptPath) {
        int lastSlashIndex = scriptPath.lastIndexOf('/');
        if (lastSlashIndex == -1) {
            return "";
        } else {
            String scriptModule = scriptPath.substring(0, lastSlashIndex);
            if (scriptModule.startsWith("@")) {
                int secondSlashIndex = scriptModule.indexOf('/', 1);
                if (secondSlashIndex != -1) {
                    return scriptModule.substring(0, secondSlashIndex);
                }
            }
            return "";
        }
    }


    /**
     * Instance-level wrapper around loadExistScriptPaths.
     */
    public Set<String> collectExistPaths(List<String> scriptPaths) {
        return loadExistScriptPaths(scriptPaths);
    }
}
