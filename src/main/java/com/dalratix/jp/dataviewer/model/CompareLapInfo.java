package com.dalratix.jp.dataviewer.model;

/**
 * One lap of a recording file chosen for comparison; the master flag marks the reference entry.
 */
public class CompareLapInfo {

	// フルパス
	private String mFullPath;
	// ファイル名
	private String mFileName;
	// ラップ番号
	private byte mLapNum;
	// マスタフラグ
	private boolean mMaster;

	public CompareLapInfo() {
		mFullPath = "";
		mFileName = "";
		// -1 is the default lap number until one is set. A byte holds only -128 to 127.
		mLapNum = -1;
		mMaster = false;
	}

	public CompareLapInfo(String fullPath, String fileName, byte lapNum,
			boolean master) {

		mFullPath = fullPath;
		mFileName = fileName;
		mLapNum = lapNum;
		mMaster = master;
	}

	/**
	 * フルパス情報を取得
	 *
	 * @return フルパス情報
	 */
	public String getFullPath() {
		return mFullPath;
	}
	/**
	 * フルパス情報を設定
	 *
	 * @param fullPath
	 *            フルパス情報
	 */
	public void setFullPath(String fullPath) {
		this.mFullPath = fullPath;
	}

	/**
	 * ファイル名を取得
	 *
	 * @return ファイル名
	 */
	public String getFileName() {
		return mFileName;
	}

	/**
	 * ファイル名を設定
	 *
	 * @param fileName
	 *            ファイル名
	 */
	public void setFileName(String fileName) {
		this.mFileName = fileName;
	}

	/**
	 * ラップ番号を取得
	 *
	 * @return ラップ番号
	 */
	public byte getLapNum() {
		return mLapNum;
	}
	/**
	 * ラップ番号を設定
	 *
	 * @param lapNum
	 *            ラップ番号
	 */
	public void setLapNum(byte lapNum) {
		this.mLapNum = lapNum;
	}

	/**
	 * マスタかどうかを取得
	 *
	 * @return マスタであれば true, マスタでなければfalse
	 */
	public boolean isMaster() {
		return mMaster;
	}

	/**
	 * マスタかどうかを設定
	 *
	 * @param master
	 *            マスタとするか
	 */
	public void setMaster(boolean master) {
		// This is the setter that pairs with isMaster().
		this.mMaster = master;
	}
}
