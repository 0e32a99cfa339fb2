package com.dalratix.jp.dataviewer;

import com.dalratix.jp.dataviewer.util.SdFileIo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 1つのログファイルの読み込み状態(ラップ、ラップタイム、レコードライン、読み込んだレコード)
 *
 * SensorsRecordIF fills it through the native reader.
 */
public class LoggerFile {

	/** レコードの並び(時間軸 / 距離軸) */
	public enum ParseType {
		TIMEStAMP,
		DISTANCE,
	}

	/** アナログ入力の有無 */
	public static class AINInfo {
		public boolean mAIN1Valid = false;
		public boolean mAIN2Valid = false;
	}

	/** ログの属性 */
	public static class Attribute {
		private String mDataName;

		public String getDataName() {
			return mDataName;
		}
	}

	private String mFileName = null;
	/** ファイルタイプ(未判定は-1) */
	private int mFileType = -1;
	private int mTotalLap = 0;
	private boolean mBroken = false;
	private SensorsLapRecord[] mLapRecords = new SensorsLapRecord[0];
	private SensorsLapTimeRecord[] mLapTimeRecords = null;
	private SensorsRecordLine mRecordLine = null;
	private int[] mSelectedLaps = null;
	private AINInfo mAINInfo = new AINInfo();
	private ParseType mParseType = ParseType.TIMEStAMP;

	/**
	 * 読み込んだラップ情報を初期化します。破損フラグと選択ラップは残します。
	 */
	public void init() {
		mTotalLap = 0;
		mLapRecords = new SensorsLapRecord[0];
		mLapTimeRecords = null;
		mRecordLine = null;
		mAINInfo = new AINInfo();
		mParseType = ParseType.TIMEStAMP;
	}

	/**
	 * 読み込んだ内容をすべて解放します。ファイル名は残すので、再度読み込めます。
	 */
	public void clear() {
		init();
		mBroken = false;
		mSelectedLaps = null;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
		mFileType = -1;
	}

	/**
	 * ファイルタイプを取得します。復旧・分割ファイルには拡張子がないため、ログ先頭行の種別から判定します。
	 *
	 * @return SensorsRecordIF.FILE_TYPE_CCT / FILE_TYPE_TRG
	 */
	public int getFileType() {
		if (mFileType < 0) {
			mFileType = SensorsRecordIF.FILE_TYPE_CCT;
			try (InputStream in = new FileInputStream(mFileName)) {
				byte[] head = new byte[64];
				int length = Math.max(in.read(head), 0);
				String text = new String(head, 0, length, StandardCharsets.ISO_8859_1);
				// 保存形式("HEAD"+20byteヘッダ)、旧ログ("DM"行)の後ろが生ログ
				if (text.startsWith(SdFileIo.INIT_HEAD) || text.startsWith(SdFileIo.INIT_INIT)) {
					text = text.substring(Math.min(20, text.length()));
				}
				if (text.startsWith("DM")) {
					text = text.substring(text.indexOf('\n') + 1);
				}
				if (text.startsWith(SensorsRecordIF.TRG)) {
					mFileType = SensorsRecordIF.FILE_TYPE_TRG;
				}
			} catch (IOException e) {
				// 読めないファイルはCCT扱い
			}
		}
		return mFileType;
	}

	public int getTotalLap() {
		return mTotalLap;
	}

	/**
	 * トータルラップ数を設定し、ラップごとのレコード領域を用意します。負の値はエラーコードです。
	 */
	public void setTotalLap(int totalLap) {
		mTotalLap = totalLap;
		mLapRecords = new SensorsLapRecord[Math.max(totalLap, 0)];
		for (int lap = 0; lap < mLapRecords.length; lap++) {
			mLapRecords[lap] = new SensorsLapRecord(lap);
		}
	}

	public boolean isBroken() {
		return mBroken;
	}

	public void setBroken(boolean broken) {
		mBroken = broken;
	}

	public int getDispCount() {
		return getDispCount(getCurrentLap());
	}

	public int getDispCount(int lap) {
		return mLapRecords[lap].getDispCount();
	}

	public void setDispCount(int count, int lap) {
		mLapRecords[lap].setDispCount(count);
	}

	public SensorsLapTimeRecord getLapTimeRecord(int lap) {
		return mLapTimeRecords[lap];
	}

	public void setLapTimeRecords(SensorsLapTimeRecord[] lapTimeRecords) {
		mLapTimeRecords = lapTimeRecords;
	}

	public SensorsRecordLine getRecordLine() {
		return mRecordLine;
	}

	public void setRecordLine(SensorsRecordLine recordLine) {
		mRecordLine = recordLine;
	}

	public SensorsRecord getRecord(int position) {
		return getRecord(position, getCurrentLap());
	}

	public SensorsRecord getRecord(int position, int lap) {
		return getRecords(lap)[position];
	}

	public SensorsRecord[] getRecords(int lap) {
		return mLapRecords[lap].getRecords();
	}

	public SensorsLapRecord getLapRecord(int lap) {
		return mLapRecords[lap];
	}

	/**
	 * 現在のラップ(最初に選択されたラップ、選択なしは0)を取得します。
	 */
	public int getCurrentLap() {
		return (mSelectedLaps == null || mSelectedLaps.length == 0) ? 0 : mSelectedLaps[0];
	}

	public int[] getSelectedLaps() {
		return mSelectedLaps;
	}

	/** 配列は複製して持つ(呼び出し側は同じ配列を次のファイルの指定に使い回す) */
	public void setSelectedLaps(int[] selectedLaps) {
		mSelectedLaps = (selectedLaps == null) ? null : selectedLaps.clone();
	}

	public AINInfo getAINInfo() {
		return mAINInfo;
	}

	public ParseType getParseType() {
		return mParseType;
	}

	public void setParseType(ParseType parseType) {
		mParseType = parseType;
	}

	/**
	 * ログの属性を取得します。属性はファイル一覧(CreateFileList)が読むので、ここでは持ちません。
	 *
	 * @return null
	 */
	public Attribute getAttribute() {
		return null;
	}
}
