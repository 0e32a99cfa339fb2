package com.dalratix.jp.dataviewer.model;

import com.dalratix.jp.dataviewer.SensorsRecordLine;

/**
 * A lap picked in the lap view, with its source file, list position, target path, recovery result
 * and record line. Until set, fileData, targetPath and recordLine are null, recoveryResult is 0,
 * and the check and radio button flags are false.
 */
public class LapViewSelectedLapInfo {
	/** ファイルリスト画面用ファイルデータ */
	private FileListData fileData = null;
	/** 選択チェックボックス:ON/OFF switch */
	private boolean checkFlg;
	/** ListViewアイテムID */
	private int lapIndex;
	/** ラップタイムのテキスト */
	private String lapTime;
	/** ターゲットのパス */
	private String targetPath = null;
	/** リカバリー結果 */
	private int recoveryResult = 0;
	/** ラジオボタンの表示/非表示 */
	private boolean radioButtonVisibility = false;
	/** RecordLine */
	private SensorsRecordLine recordLine = null;
	/**
	 * ファイル情報取得
	 *
	 * @return ファイル情報
	 */
	public FileListData getFileData() {
		// May be null until setFileData() is called.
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
	 * 選択チェックボックス:ON/OFF switch
	 *
	 * @return checkFlg
	 */
	public boolean getCheckFlg() {
		return checkFlg;
	}
	/**
	 * チェックフラグ設定
	 *
	 * @param checkFlg
	 *            checkFlg
	 */
	public void setCheckFlg(boolean checkFlg) {
		this.checkFlg = checkFlg;
	}
	/**
	 * ListViewアイテムID
	 *
	 * @return lapIndex
	 */
	public int getLapIndex() {
		return lapIndex;
	}
	/**
	 * ListViewアイテムID設定
	 *
	 * @param lapIndex
	 *            lapIndex
	 */
	public void setLapIndex(int lapIndex) {
		// This is the ListView item id as given by the caller; it is not checked against the list.
		this.lapIndex = lapIndex;
	}
	/**
	 * ラップタイムのテキスト
	 *
	 * @return lapTime
	 */
	public String getLapTime() {
		return lapTime;
	}
	/**
	 * ラップタイムのテキスト設定
	 *
	 * @param lapTime
	 *            lapTime
	 */
	public void setLapTime(String lapTime) {
		this.lapTime = lapTime;
	}
	/**
	 * ターゲットのパス
	 *
	 * @return targetPath
	 */
	public String getTargetPath() {
		return targetPath;
	}
	/**
	 * ターゲットのパス
	 *
	 * @param targetPath
	 *            targetPath
	 */
	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}
	/**
	 * リカバリー結果取得
	 *
	 * @return recoveryResult
	 */
	public int getRecoveryResult() {
		return recoveryResult;
	}
	/**
	 * リカバリー結果設定
	 *
	 * @param recoveryResult
	 *            recoveryResult
	 */
	public void setRecoveryResult(int recoveryResult) {
		// 0 is the initial value before any result is set.
		this.recoveryResult = recoveryResult;
	}
	/**
	 * ラジオボタンの表示/非表示の設定
	 *
	 * @param visibility
	 *            visibility
	 */
	public void setRadioButtonVisibility(boolean visibility) {
		// Defaults to false, so the radio button starts hidden.
		this.radioButtonVisibility = visibility;
	}
	/**
	 * ラジオボタンの表示/非表示の取得
	 *
	 * @return radioButtonVisibility
	 */
	public boolean getRadioButtonVisibility() {
		return this.radioButtonVisibility;
	}
	/**
	 * RecordLine 設定
	 *
	 * @param recordLine
	 *            recordLine
	 */
	public void setRecordLine(SensorsRecordLine recordLine){
		// Stored as given; null is allowed and is also the initial value.
		this.recordLine = recordLine;
	}

	/**
	 * RecordLine  取得
	 *
	 * @return recordLine
	 */
	public SensorsRecordLine getRecordLine(){
		return this.recordLine;
	}
}
