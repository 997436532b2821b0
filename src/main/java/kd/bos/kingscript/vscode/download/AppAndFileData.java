package kd.bos.kingscript.vscode.download;

import java.util.List;

/**
 * 应用及其下的文件
 */
public class AppAndFileData {
	private String id;
	private String number;
	private String name;
	private String cloudnumber;
	private List<FileInfo> files;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCloudnumber() {
		return cloudnumber;
	}

	public void setCloudnumber(String cloudnumber) {
		this.cloudnumber = cloudnumber;
	}

	public List<FileInfo> getFiles() {
		return files;
	}

	public void setFiles(List<FileInfo> files) {
		this.files = files;
	}
}
