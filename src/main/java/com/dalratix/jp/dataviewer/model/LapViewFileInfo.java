package com.dalratix.jp.dataviewer.model;

import com.dalratix.jp.dataviewer.SensorsRecordLine;

import java.util.List;

/**
 * One recording file in the lap view, with its record line and the laps it contains.
 */
public class LapViewFileInfo {

	/** ファイルリスト画面用ファイルデータ */
	private FileListData fileData;

	/** 修復済みかどうか */
	private boolean repairedFlg;

	/** RecordLine  */
	private SensorsRecordLine recordLineData;

	/** Recordライン（ファイル）に属するラップ情報リスト */
	private List<LapViewLapInfo> lapDataList;

	public LapViewFileInfo() {
		fileData = null;
		repairedFlg = false;
		recordLineData = null;
		// Everything is null until set, so the getters may return null.
		lapDataList = null;
	}

	/**
	 * ファイル情報取得
	 *
	 * @return ファイル情報
	 */
	public FileListData getFileData() {
		return fileData;
	}

	/**
	 * ファイル情報設定
	 *
	 * @param fileData
	 *            ファイル情報
	 */
	public void setFileData(FileListData fileData) {
		this.fileData = fileData;
	}

	/**
	 * お気に入り情報取得
	 *
	 * @return お気に入りフラグ
	 */
	public boolean getFavoriteFlg() {
		// The favorite flag lives in FileListData, not here. Without fileData this reads false.
		if (this.fileData != null) {
			return this.fileData.getFavoriteFlg();
		}
		return false;
	}

	/**
	 * お気に入り情報設定
	 *
	 * @param favoriteFlg
	 *            お気に入りフラグ
	 */
	public void setFavoriteFlg(boolean favoriteFlg) {
		if (this.fileData != null) {
			// Without fileData the new value is dropped.
			this.fileData.setFavoriteFlg(favoriteFlg);
		}
	}

	/**
	 * 修復済みかどうかを取得
	 *
	 * @return 修復済みの場合:true  未修復の場合:false
	 */
	public boolean getRepairedFlg() {
		return repairedFlg;
	}

	/**
	 * 修復済みかどうかを設定
	 *
	 * @param repairedFlg
	 *            修復済みの場合:true  未修復の場合:false
	 */
	public void setRepairedFlg(boolean repairedFlg) {
		this.repairedFlg = repairedFlg;
	}

	/**
	 * 記録ライン情報取得
	 *
	 * @return 記録ライン情報
	 */
	public SensorsRecordLine getRecordLine() {
		return recordLineData;
	}

	/**
	 * 記録ライン情報設定
	 *
	 * @param recordLineData
	 *            記録ライン情報
	 */
	public void setRecordLine(SensorsRecordLine recordLineData) {
		this.recordLineData = recordLineData;
	}

	/**
	 * ラップ情報リスト取得
	 *
	 * @return ラップ情報リスト
	 */
	public List<LapViewLapInfo> getLapDataList() {
		return lapDataList;
	}

	/**
	 * ラップ情報リスト設定
	 *
	 * @param lapDataList
	 *            ラップ情報リスト
	 */
	public void setLapDataList(List<LapViewLapInfo> lapDataList) {
		this.lapDataList = lapDataList;
	}

}
