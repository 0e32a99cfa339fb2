package com.dalratix.jp.dataviewer.http;

/**
 * One row of the logger's directory listing: a file ([FIL]) or a folder ([DIR]).
 */
public class LoggerData {

	private boolean isFile;   // true: [FIL], false: [DIR]
	private String name;      // 名前
	private String modified;  // 最終更新日 (UTC)
	private long size;        // サイズ(byte)
	private String fullPath;  // ロガー上のフルパス

	public boolean isFile() {
		return isFile;
	}

	public void setFile(boolean isFile) {
		this.isFile = isFile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModified() {
		return modified;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
}
