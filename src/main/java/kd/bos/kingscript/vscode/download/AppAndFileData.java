/*
 * Extends AppInfo with an id and the list of FileInfo entries that belong to that app.
 */
package kd.bos.kingscript.vscode.download;

import java.util.List;

import kd.bos.kingscript.vscode.AppInfo;

/**
 * 应用及其下的文件
 */
public class AppAndFileData extends AppInfo {
	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * Null until setFiles is called; the list given there is held as is.
	 */
	private List<FileInfo> files;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<FileInfo> getFiles() {
		return files;
	}

	public void setFiles(List<FileInfo> files) {
		this.files = files;
	}
}
