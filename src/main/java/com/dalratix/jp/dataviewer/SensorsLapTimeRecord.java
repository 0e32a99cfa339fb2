package com.dalratix.jp.dataviewer;

/**
 * センサー情報のラップタイムレコード情報
 *
 */
public class SensorsLapTimeRecord {
	/** 該当ラップのラップタイム	*/
    public long mTime = 0;
    /** 該当ラップのラップ順位	*/
    public byte mRank = 0;
    /** 該当ラップのラップNo	*/
    public byte mNo = 0;
}
