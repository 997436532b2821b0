/*
 * Handles editor requests by action name, routing each to one of four handlers: upload or download
 * a single script, describe a form's controls, or check whether a script may be debugged. Upload
 * and download both ask ScriptService.compareScripts for the stored hash of one script path.
 * Upload then pushes the new content through ScriptService, and download loads the stored content
 * through ScriptDBHelper. Request data arrives in the propValue map, mostly under "fileinfo" with
 * "path", "content" (a hash) and "rawContent". Every handler answers with a CustomApiResult
 * carrying a string, and failures are tagged with short codes.
 */
package kd.bos.kingscript.vscode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kingscript.openapi.development.ScriptService;
import kd.bos.kingscript.openapi.development.helper.ScriptDBHelper;
import kd.bos.kingscript.vscode.download.CompareResult;
import kd.bos.kingscript.vscode.download.FileInfo;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.ServiceFactory;
import kd.sdk.kingscript.exception.ScriptException;

public class TsUtil implements IvsCodeListener {

	private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";

	@Override
	public CustomApiResult<String> doActionWithPage(PushContent pushContent) {
		// Any action not listed falls to the default branch and fails with code 999.
		switch (pushContent.getAction()) {
			case "uploadOneTs":
			{
				return uploadOneTs(pushContent);
			}
			case "downloadOneTs":
			{
				return downloadOneTs(pushContent);
			}
			case "getmetadata":
			{
				return getMetadata(pushContent);
			}
			case "isPluginDebuggable":
			{
				return isPluginDebuggable(pushContent);
			}
			default:
				return CustomApiResult.fail("999", "invalid action:" + pushContent.getAction());
		}
	}

	/**
	 * Rejects a script that defines a class extending AbstractTask or WorkflowPlugin, naming the
	 * localized plugin kind in the error; anything else gets "OK".
	 */
	private CustomApiResult<String> isPluginDebuggable(PushContent content){
		Map<String, Object> propValue = content.getPropValue();
		if (propValue == null || propValue.isEmpty()) {
			return CustomApiResult.fail("003", "propValue can't be null");
		}
		Map<String, String> fileInfoMap = (Map<String, String>) propValue.get("fileinfo");
		if (fileInfoMap == null || fileInfoMap.isEmpty()) {
			return CustomApiResult.fail("004", "fileInfoMap can't be null");
		}
		String fileRawContent = fileInfoMap.get("rawContent");
		if (fileRawContent == null) {
			return CustomApiResult.fail("005", "fileRawContent can't be null");
		}
		Map<String, String> map = new HashMap<>(16);
		map.put("AbstractTask", ResManager.loadKDString("调度", "TsUtil_04", BOS_KINGSCRIPT_CONSOLE));
		map.put("WorkflowPlugin", ResManager.loadKDString("流程", "TsUtil_05", BOS_KINGSCRIPT_CONSOLE));
		for (Map.Entry<String, String> plugin: map.entrySet()) {
			String pluginClass = plugin.getKey();
			String pluginName = plugin.getValue();
			// The first alternative finds an import whose braces mention the class with an alias,
			// then a later class extending that alias through the backreference, e.g. "import {
			// WorkflowPlugin as WP } ... class Foo extends WP {"; the second finds a class
			// extending the name directly.
			String regex = "import\\s*\\{.*?" + pluginClass + ".*?as\\s+(\\w+)?\\s*\\}[\\S\\s]*?class\\s+(\\w+)\\s+extends\\s+(\\1)\\s*\\{|class\\s+(\\w+)\\s+extends\\s+" + pluginClass + "\\s*\\{";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(fileRawContent);
			// Returns on the first match, and because the map is a HashMap the order in which the
			// two classes are tried is not fixed.
			if (matcher.find()) {
				return CustomApiResult.fail("006", ResManager.loadKDString("%s插件暂不支持调试。", "TsUtil_03", BOS_KINGSCRIPT_CONSOLE, pluginName));
			}
		}
		return CustomApiResult.success("OK");
	}

	/**
	 * Finds a form whose design data contains the class name, falls back to the supplied formid,
	 * then lists each control of that form with its key, name and type.
	 */
	private CustomApiResult<String> getMetadata(PushContent pushContent) {
		Map<String, Object> propValue = pushContent.getPropValue();
		String className = (String) propValue.get("classname");
		if (StringUtils.isBlank(className)) {
			return CustomApiResult.fail("1001", "classname can't be null");
		}
		String formId = DB.query(DBRoute.meta, "select fnumber  from t_meta_formdesign tmd\n"
				+ "where tmd.fdata like ? ", new Object[] { "%" + className + "%" }, rs -> {
					// Only the first matching row is used, and no match gives an empty string so
					// the formid fallback applies.
					if (rs.next()) {
						return rs.getString("fnumber");
					}
					return "";
				});
		if (StringUtils.isBlank(formId)) {
			formId = (String) propValue.get("formid");
		}
		Map<String, Object> mapResult  = new HashMap<>(16);
		mapResult.put("formid", formId);
		// When neither lookup yields a form, the JSON holds only "formid" and has no "items".
		if (StringUtils.isNotBlank(formId)) {
			String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
			FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
			List<Map<String, String>> list = new ArrayList<>(16);
			for (ControlAp<?> item : formMetadata.getItems()) {
				Map<String, String> map = new HashMap<>(16);
				map.put("key", item.getKey());
				map.put("name", item.getName().toString());
				// EntryAp is tested before FieldAp: entries become "grid", fields "entity", and
				// all other controls "form".
				map.put("type", item instanceof EntryAp ? "grid" : item instanceof FieldAp ? "entity" : "form");
				list.add(map);
			}
			
			mapResult.put("items", list);
		}
		return CustomApiResult.success(SerializationUtils.toJsonString(mapResult));

	}

	public static CustomApiResult<String> uploadOneTs(PushContent content) {
		Map<String, Object> propValue = content.getPropValue();
		Map<String, String> fileInfoMap = (Map<String, String>) propValue.get("fileinfo");

		String path = fileInfoMap.get("path");
		String hash = fileInfoMap.get("content");
		String fileContent = fileInfoMap.get("rawContent");
		if (StringUtils.isNotBlank(path)) {
			// Backslashes are turned into slashes so Windows paths split the same way.
			path = path.replace("\\", "/");
			String[] dirs = path.split("/");
			int index = -1;
			int offset = 0;
			// Keeps the position just after the last "src" segment that is not the final segment,
			// e.g. "a/src/b/src/app/x.ts" yields index 12 and scriptPath "app/x.ts".
			for (int i  = 0; i < dirs.length; i++ ) {
				if ("src".equals(dirs[i]) && i + 1 < dirs.length) {
					// start of the segment following "src"
					index = offset + dirs[i].length() + 1;
				}
				offset += dirs[i].length() + 1;
			}
			if (index == -1) {
				// 脚本路径错误
				return CustomApiResult.fail("1001", "error path:" + path);
			}
			String scriptPath = path.substring(index);
			String[] filePath = scriptPath.split("/");
			String appNumber = "";
			// The third segment of the script path is taken as the app number, e.g.
			// "x/y/myapp/z.ts" gives "myapp"; shorter paths leave it empty.
			if (filePath.length > 2) {
				appNumber = filePath[2];
			}
			List<String> scriptList = new ArrayList<String>();
			scriptList.add(scriptPath);
			ScriptService scriptService = (ScriptService) ServiceFactory.getService("ScriptService");
			// Data maps each path already stored to its hash. An empty map means the script is
			// new. If the service fails, the upload fails with its error.
			CustomApiResult<Map<String, String>>  apiResult = scriptService.compareScripts(1, "", scriptList);
			if (apiResult.isStatus()) {
				String appId = scriptService.convertAppId(appNumber);
				Map<String, String> data = apiResult.getData();
				Map<String, Map<String, String>> scriptsMap = new HashMap<>();
				Map<String, String> scripts = new HashMap<>();
				// The push payload maps the app id to a single entry of script path and raw
				// content.
				scripts.put(scriptPath, fileContent);
				scriptsMap.put(appId, scripts);
				Object session = propValue.get("session");
				try {
					// A new script is pushed as an addition (first argument), a changed one as a
					// modification (second argument), and an equal hash pushes nothing; the user
					// action is recorded only when a session is given.
					if (data.isEmpty()) {
						if (session != null) {
							// 脚本在数据库中不存在
							VsCodeUtil.recordUserAction((String)session, scripts, null, null);
						}
						scriptService.doPushScripts(scriptsMap, null, null);
					} else {
						// 脚本在数据库中存在
						String hashInDb = data.get(scriptPath);
						if (!hash.equals(hashInDb)) {
							if (session != null) {
								// 脚本变更
								VsCodeUtil.recordUserAction((String)session, null, scripts, null);
							}
							scriptService.doPushScripts(null, scriptsMap, null);
						}
					}
				}  catch (ScriptException e) {
					return CustomApiResult.fail("002", String.format(ResManager.loadKDString("编译失败：%s",
							"TsUtil_02", BOS_KINGSCRIPT_CONSOLE), e.getMessage()));
				}
			} else {
				return CustomApiResult.fail(apiResult.getErrorCode(), apiResult.getMessage());
			}
		}
		// A blank path skips all work and still returns "OK".
		return CustomApiResult.success("OK");
	}

	public static CustomApiResult<String> downloadOneTs(PushContent content) {
		Map<String, Object> propValue = content.getPropValue();
		Map<String, String> fileInfoMap = (Map<String, String>) propValue.get("fileinfo");
		// compareFile sets a compare result only when the script is stored, so a null result below
		// means the path was not found.
		FileInfo fileInfo = convertDownloadFileInfo(fileInfoMap);
		compareFile(fileInfo);
		if (fileInfo.getCompareResult() != null) {
			// The stored raw content is returned whether the hashes match or not.
			String fileRawContent = getFileRawContent(fileInfo);
			return CustomApiResult.success(fileRawContent);
		} else {
			return CustomApiResult.fail("001", ResManager.loadKDString("数据库中未找到当前的文件，下载失败。",
					"TsUtil_01", BOS_KINGSCRIPT_CONSOLE));
		}
	}

	private static FileInfo convertDownloadFileInfo(Map<String, String> fileData) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setFilePath(fileData.get("path"));
		fileInfo.setContent(fileData.get("content"));
		return fileInfo;
	}

	/**
	 * Leaves the compare result null when the service call fails or either hash is missing;
	 * otherwise it records UNMODIFIED or MODIFIED.
	 */
	private static void compareFile(FileInfo fileInfo) {
		ScriptService scriptService = (ScriptService) ServiceFactory.getService("ScriptService");
		String filePath = fileInfo.getFilePath();
		List<String> scriptPath = new ArrayList<>();
		scriptPath.add(filePath);
		CustomApiResult<Map<String, String>> customApiResult = scriptService.compareScripts(1, "",
				scriptPath);
		boolean status = customApiResult.isStatus();
		if (status) {
			Map<String, String> data = customApiResult.getData();
			String cloudFileContent = data.get(filePath);
			String localFileContent = fileInfo.getContent();
			if (cloudFileContent != null && localFileContent != null) {
				if (localFileContent.equals(cloudFileContent)) {
					fileInfo.setCompareResult(CompareResult.UNMODIFIED);
				} else {
					fileInfo.setCompareResult(CompareResult.MODIFIED);
				}
			}
		}

	}

	private static String getFileRawContent(FileInfo fileInfo) {
		String filePath = fileInfo.getFilePath();
		List<String> filePaths = new ArrayList<>();
		filePaths.add(filePath);
		// Yields null when the loaded map has no entry for the path.
		Map<String, String> map = ScriptDBHelper.loadScriptByScriptPaths(filePaths);
		return map.get(filePath);
	}
}
