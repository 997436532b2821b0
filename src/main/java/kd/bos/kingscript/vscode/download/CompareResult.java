/*
 * Classifies a compared file as added, modified or unmodified, each with sort order 1, 2 or 3.
 */
package kd.bos.kingscript.vscode.download;

/**
 * 文件比较结果枚举
 *
 */
public enum CompareResult {
	/**
	 * 新增
	 */
	ADD(1),
	/**
	 * 修改
	 */
	MODIFIED(2),
	/**
	 * 未修改
	 */
	UNMODIFIED(3);

	private final int sortOrder;

	private CompareResult(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/** 获取排序字段 */
	public int getSortOrder() {
		return sortOrder;
	}
}
