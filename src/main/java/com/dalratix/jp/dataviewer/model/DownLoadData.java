/*
 * Mutable row model for a download list. It holds a check state, path, name, file stamp, size,
 * state code, thumbnail resource, error text, the attached FileDownloader, progress percentage and
 * an automatic retry count. getTimeZoneOffsetFileStamp converts the stamp to local time on first
 * use and caches the result until setFileStamp clears it.
 */
package com.dalratix.jp.dataviewer.model;

import com.dalratix.jp.dataviewer.http.FileDownloader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ダウンロードリストに表示するデータのモデル。
 */
public class DownLoadData {

    private boolean isCheck; // リストのチェック状態
    private String fullPath; // ライン ファイルパス
    private String fileName; // ライン ファイル名
    private String fileStamp;// ファイルスタンプ
    private String timeZoneOffsetFileStamp;
    private float fileVolume;// ファイルサイズ
    private int fileState = 0; // ファイル状態
    private int imageId;// サムネイル画像 のリソースID
    /**
     * Starts empty rather than null.
     */
    private String errMsg = "";// エラーメッセージ
    private FileDownloader fileDownloader;
    private int percentage;
    // ファイルダウンロードの自動リトライのカウント
    private int retryCnt = 0;

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileStamp() {
		return fileStamp;
	}

	/**
	 * After the first call the cached text is returned whatever format is passed, so the first
	 * caller's pattern wins.
	 */
	public String getTimeZoneOffsetFileStamp(String format) {
		if (timeZoneOffsetFileStamp != null) {
			return timeZoneOffsetFileStamp;
		}
		SimpleDateFormat sdfFrom = new SimpleDateFormat(format, Locale.ENGLISH);
		Date d = null;
		try {
			d = sdfFrom.parse(fileStamp);
		} catch (ParseException e) {
			d = null;
		}

		if (d != null) {
			// SimpleDateFormat parses and formats in the default zone, so adding that zone's
			// offset shows the stamp as if it were UTC. In a UTC+9 zone with pattern "HH:mm",
			// "10:00" becomes "19:00".
			long offset = TimeZone.getDefault().getOffset(d.getTime());
			timeZoneOffsetFileStamp = sdfFrom.format(new Date(d.getTime() + offset));
		}

		// An unparseable stamp caches "", so parsing is not retried until setFileStamp is called.
		if(timeZoneOffsetFileStamp == null) {
			timeZoneOffsetFileStamp = "";
		}
		return timeZoneOffsetFileStamp;
	}

	public void setFileStamp(String fileStamp) {
		this.fileStamp = fileStamp;
		// Clearing the cache makes the next getTimeZoneOffsetFileStamp recompute from the new
		// stamp.
		this.timeZoneOffsetFileStamp = null;
	}

	public float getFileVolume() {
		return fileVolume;
	}

	public void setFileVolume(float volume) {
		this.fileVolume = volume;
	}

	public int getFileState() {
		return fileState;
	}

	public void setFileState(int fileState) {
		this.fileState = fileState;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public FileDownloader getFileDownloader() {
		return fileDownloader;
	}

	public void setFileDownloader(FileDownloader fileDownloader) {
		this.fileDownloader = fileDownloader;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public int getRetryCnt() {
		return retryCnt;
	}

	public void setRetryCnt(int retryCnt) {
		this.retryCnt = retryCnt;
	}

}
