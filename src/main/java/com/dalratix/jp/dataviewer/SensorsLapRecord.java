package com.dalratix.jp.dataviewer;

import java.util.Arrays;

/**
 * One lap's records. mDispCount is stored separately and is never checked against the length of
 * mRecords.
 */
public class SensorsLapRecord {

	/** 該当するラップインデックス*/
    private int mLapIndex = -1;
    /** 該当するラップで取得されたセンサーデータ一覧	*/
    private SensorsRecord[] mRecords = null;
    /** グラフ表示用に絞られたインデックス生成数	*/
    private int mDispCount = 0;
	/** 任意のラップのラップタイムデータへの参照	*/
    private SensorsLapTimeRecord mLapTimeRecord = null;
    
    /** 
     * コンストラクター
     * @param lap ラップインデックス
	 * 
	 * 与えられたラップインデックスでインスタンスを生成する
	 * 
	 */
	public SensorsLapRecord(int lap) {
		mLapIndex = lap;
		// The records stay null until prepareSensorsRecord or setRecords is called.
		mRecords = null;
		mLapTimeRecord = null;
	}

    /** 
     * コンストラクター
     * @param lap ラップインデックス
	 * @param recordCount 該当ラップのセンサーデータ数
	 * 
	 * 与えられたラップインデックスでインスタンスを生成し、指定されたセンサーデータ数分のデータエントリ確保を行う	
	 * 
	 */
	public SensorsLapRecord(int lap, int recordCount) {
		this(lap);
		prepareSensorsRecord(recordCount);
	}

    /** 
     * センサーデータの取得数確保と生成
     * @param recordCount レコード取得カウント　
	 * 
     */
	public void prepareSensorsRecord(int recordCount){
		// This replaces any earlier array and fills every slot, so no entry is null. A count of 0
		// gives an empty array; a negative count throws NegativeArraySizeException.
		mRecords = new SensorsRecord[recordCount];
		for(int i = 0; i < recordCount; i++) {
			mRecords[i] = new SensorsRecord();
		}
	}

    /** 
     * ラップインデックスを取得
     * return 該当ラップインデックス
     */
	public int getLapIndex() {
		return mLapIndex;
	}

    /** 
     * センサーデータ一覧の取得
     * return 該当ラップで取得されたセンサーデータ一覧
     */
	public SensorsRecord[] getRecords() {
		return mRecords;
	}

    /** 
     * センサーデータ一覧の設定
     * @param records センサーデータ一覧
     */
	public void setRecords(SensorsRecord[] records) {
		// The caller's array is kept by reference, so later changes to it show here.
		this.mRecords = records;
	}

    /** 
     * グラフ表示用に絞られたインデックス生成数の取得
     * return グラフ表示用に絞られたインデックス生成数
     */
	public int getDispCount() {
		return mDispCount;
	}

    /** 
     * グラフ表示用に絞られたインデックス生成数の設定
     * @param dispCount レコード表示取得カウント
     */
	public void setDispCount(int dispCount) {
		this.mDispCount = dispCount;
	}

    /** 
     * 任意のラップのラップタイムデータへの参照取得
     * return レコードラップタイムレコード
     */
	public SensorsLapTimeRecord getLapTimeRecord() {
		return mLapTimeRecord;
	}

    /** 
     * 任意のラップのラップタイムデータ情報の設定
     * @param lapTimeRecord レコードラップタイムレコード
     */
	public void setLapTimeRecord(SensorsLapTimeRecord lapTimeRecord) {
		this.mLapTimeRecord = lapTimeRecord;
	}

 	@Override
	public String toString(){
		// Arrays.toString prints every record, or "null" before the records are set.
		String str = "SensorsLapRecord [" + "mLapIndex=" + mLapIndex + ", mRecords="
				+ Arrays.toString(mRecords) + "" + ", mDispCount=" + mDispCount
				+ ", mLapTimeRecord=" + mLapTimeRecord + "]";
		return str;
	}
	    	
}
