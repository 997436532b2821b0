/*
 * Holds one file for the download comparison: its name, path, digest and raw text, and a
 * comparison result that sets its order.
 */
package kd.bos.kingscript.vscode.download;

/**
 * 下载比对用的文件信息，content 为文件内容的摘要
 */
public class FileInfo {
	private String fileName;
	private String filePath;
	private String content;
	private String rawContent;
	/**
	 * Null until a comparison sets it; getSortCode then places the file last.
	 */
	private CompareResult compareResult;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRawContent() {
		return rawContent;
	}

	public void setRawContent(String rawContent) {
		this.rawContent = rawContent;
	}

	public CompareResult getCompareResult() {
		return compareResult;
	}

	public void setCompareResult(CompareResult compareResult) {
		this.compareResult = compareResult;
	}

	/** 按比对结果排序，未比对的排最后 */
	public int getSortCode() {
		// Integer.MAX_VALUE puts an uncompared file after every result whose getSortOrder is
		// smaller, so an ascending sort lists it last.
		return compareResult == null ? Integer.MAX_VALUE : compareResult.getSortOrder();
	}
}
