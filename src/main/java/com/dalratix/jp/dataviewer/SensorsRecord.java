package com.dalratix.jp.dataviewer;

/**
 * センサー情報のレコード(ログの1サンプル)
 *
 * The values are in the logger's raw units; SeriesDispInfo scales them for display. The native
 * reader (libSensorsRecordIF) fills the fields.
 */
public class SensorsRecord {
	/** 時刻[msec] */
	public long mTime = 0;
	/** 緯度・経度(LAT_DEFAULT / LON_DEFAULT は無効) */
	public float mLat = SensorsRecordIF.LAT_DEFAULT;
	public float mLon = SensorsRecordIF.LON_DEFAULT;
	/** GPS速度[knot] */
	public float mGpsSpeedKnot = 0;
	/** エンジン回転数、アクセル開度、スロットル開度 */
	public int mRPM = 0;
	public int mAPS = 0;
	public int mTPS = 0;
	/** 後輪・前輪速度 */
	public int mRSPEED = 0;
	public int mFSPEED = 0;
	/** バンク角、ピッチレート */
	public int mLEAN = 0;
	public int mPITCH = 0;
	/** 後輪・前輪ブレーキ液圧 */
	public int mRPRESS = 0;
	public int mFPRESS = 0;
	/** 水温、吸気温 */
	public int mWT = 0;
	public int mINTT = 0;
	/** 燃料噴射量 */
	public int mFUEL = 0;
	/** 加速度X・Y */
	public int mACCX = 0;
	public int mACCY = 0;
	/** ギア位置、TCS・SCS・LIF作動状態、LAUNCH状態 */
	public byte mGEAR = 0;
	public byte mTCS = 0;
	public byte mSCS = 0;
	public byte mLIF = 0;
	public byte mLAUNCH = 0;
	/** 前輪・後輪ABS作動 */
	public boolean mFABS = false;
	public boolean mRABS = false;
	/** アナログ入力(データなしは"") */
	public String mAIN1 = "";
	public String mAIN2 = "";
	/** CANフレーム 0x226, 0x227, 0x511, 0x51B のデータ部8byte(なしはnull) */
	public byte[] mCAN0226 = null;
	public byte[] mCAN0227 = null;
	public byte[] mCAN0511 = null;
	public byte[] mCAN051B = null;

	/**
	 * 位置情報が有効かどうかを判別します。
	 *
	 * @return 緯度・経度が共に有効な場合に`true`
	 */
	public boolean IsEffectiveLonLat() {
		return SensorsRecordIF.IsEffectiveLonLat(mLat) && SensorsRecordIF.IsEffectiveLonLat(mLon);
	}
}
