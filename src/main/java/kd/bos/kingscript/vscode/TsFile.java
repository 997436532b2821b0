/*
 * Carries one local script file for the upload comparison: its name, digest and raw text from a
 * map, plus a type set later.
 */
package kd.bos.kingscript.vscode;

import java.util.Map;

/**
 * 上传比对用的本地脚本文件，content 为文件内容的摘要，type 为 add/update/delete/unchange
 */
public class TsFile {
	private String fileName;
	private String content;
	private String rawContent;
	private String type;

	/**
	 * Reads the fileName, content and rawContent keys; a missing key leaves that field null, and
	 * type stays null until setType.
	 */
	public TsFile(Map<String, String> file) {
		this.fileName = file.get("fileName");
		this.content = file.get("content");
		this.rawContent = file.get("rawContent");
	}

	/**
	 * Builds an entry from only a name and a type, leaving the digest and text null.
	 */
	public TsFile(String fileName, String type) {
		this.fileName = fileName;
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContent() {
		return content;
	}

	public String getRawContent() {
		return rawContent;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
