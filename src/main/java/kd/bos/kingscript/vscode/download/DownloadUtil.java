/*
 * Helpers for the download screens. They look up app numbers and ids in bos_devportal_bizapp, map
 * compare results to colors, and cut file names and parent ids out of strings. convertTreeData
 * turns raw maps into AppAndFileData and then fills every id with one number-to-id query.
 * buildIdEntityIndex and getFilePathByAppId let callers reach an app's files by that id.
 */
package kd.bos.kingscript.vscode.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 下载工具类
 *
 */
public class DownloadUtil {
	/**
	 * 根据应用id查询应用编号
	 *
	 * @param appIds 应用id集合
	 * @return 应用编号
	 */
	public static List<String> getAppNumberById(List<String> appIds) {
		List<String> appNumbers = new ArrayList<>();
		// Loads only the number field. Apps with a null number are skipped, and the result follows
		// load order, not the order of appIds.
		QFilter qFilter = new QFilter("id", "in", appIds);
		// 加载选择应用数据
		DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "number", new QFilter[] { qFilter });
		for (int i = 0; i < apps.length; i++) {
			DynamicObject app = apps[i];
			if (app.getString("number") != null) {
				appNumbers.add(app.getString("number"));
			}

		}
		return appNumbers;
	}

	/**
	 * 根据比较结果获取颜色
	 *
	 * @param compareResult 比较结果
	 * @return 颜色字符串
	 */
	public static String getColorByCompareRes(CompareResult compareResult) {
		String color = "#999999";
		// A null compareResult throws NullPointerException at the switch. The fallback after it
		// repeats the UNMODIFIED color.
		switch (compareResult) {
		case ADD:
			return "#1BA854";
		case MODIFIED:
			return "#FF991C";
		case UNMODIFIED:
			return "#999999";
		}
		return color;
	}

	public static String extractFileName(String filePath) {
		// 查找最后一个斜杠的位置
		int index = filePath.lastIndexOf("/");
		// 如果找到了斜杠，则从斜杠后一个字符开始截取
		if (index != -1) {
			// "a/b/X.ks" gives "X.ks"; a path ending in "/" gives an empty string.
			return filePath.substring(index + 1);
		} else {
			// 如果没有找到斜杠，则直接返回原始字符串
			return filePath;
		}
	}

	/**
	 * 获取应用下文件路径
	 */
	public static List<String> getFilePathByAppId(String appId, Map<String, AppAndFileData> idEntityIndex) {
		// An appId missing from the index makes appAndFileData null, which fails on the next line.
		AppAndFileData appAndFileData = idEntityIndex.get(appId);
		List<FileInfo> files = appAndFileData.getFiles();
		List<String> filePaths = new ArrayList<String>(files.size());
		for (FileInfo file : files) {
			String filePath = file.getFilePath();
			filePaths.add(filePath);
		}

		return filePaths;

	}

	/**
	 * 应用id索引
	 */
	public static Map<String, AppAndFileData> buildIdEntityIndex(List<AppAndFileData> appAndFileDataList) {
		Map<String, AppAndFileData> result = new HashMap<String, AppAndFileData>(appAndFileDataList.size());
		for (AppAndFileData appAndFileData : appAndFileDataList) {
			String id = appAndFileData.getId();
			// If two entries share an id, the later one replaces the earlier.
			result.put(id, appAndFileData);
		}
		return result;
	}

	/**
	 * 获取应用编码对应id的map
	 */
	public static Map<String, String> getAppNumberIdIndex(String[] appNumbers) {
		QFilter qFilter = new QFilter("number", "in", appNumbers);
		DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number",
				new QFilter[] { qFilter });
		Map<String, String> numberIdIndex = new HashMap<String, String>(apps.length);
		for (DynamicObject app : apps) {
			String id = app.getString("id");
			String number = app.getString("number");
			// Numbers with no matching app are absent from the map; if a number appears twice, the
			// last loaded id wins.
			numberIdIndex.put(number, id);
		}
		return numberIdIndex;
	}

	/**
	 * #Id#的特殊编码解析
	 */
	public static String convertParentId(String parentid) {
		// Undoes the folder ids built in DownloadTreeManager: "123#/a/b" gives "123", and a string
		// with no "#" is returned unchanged.
		int index = parentid.lastIndexOf("#");
		if (index != -1) {
			// 获取最后一个 '#' 字符前面的子字符串
			parentid = parentid.substring(0, index);
		}
		return parentid;
	}

	/**
	 * 数据转换
	 */
	public static List<AppAndFileData> convertTreeData(List<Map<String, Object>> treeData) {
		int i = 0;
		List<AppAndFileData> result = new ArrayList<AppAndFileData>(treeData.size());
		// Filled in the same order as result, so one query can resolve ids for all apps afterward.
		String[] appNumbers = new String[treeData.size()];
		for (Map<String, Object> item : treeData) {

			AppAndFileData appAndFileData = new AppAndFileData();
			String number = (String)item.get("number");
			appNumbers[i++] = number;
			appAndFileData.setNumber(number);
			appAndFileData.setName((String)item.get("name"));
			appAndFileData.setCloudnumber((String)item.get("cloudnumber"));
			// Each item must carry a "files" list, or files.size() throws NullPointerException.
			List<Map<String, String>> files = (List<Map<String, String>>)item.get("files");
			List<FileInfo> fileInfoList = new ArrayList<FileInfo>(files.size());
			for (Map<String, String> file : files) {
				FileInfo fileInfo = new FileInfo();
				fileInfo.setFileName(file.get("fileName"));
				fileInfo.setFilePath(file.get("filePath"));
				fileInfo.setContent(file.get("content"));
				// The compare result and sort code are not set here and stay at their FileInfo
				// defaults.
				fileInfo.setRawContent(file.get("rawContent"));
				fileInfoList.add(fileInfo);
			}
			appAndFileData.setFiles(fileInfoList);
			result.add(appAndFileData);
		}
		Map<String, String> numberIdIndex = getAppNumberIdIndex(appNumbers);
		for (AppAndFileData appAndFileData : result) {
			String number = appAndFileData.getNumber();
			// An app whose number was not found gets a null id.
			appAndFileData.setId(numberIdIndex.get(number));
		}
		return result;
	}
}
