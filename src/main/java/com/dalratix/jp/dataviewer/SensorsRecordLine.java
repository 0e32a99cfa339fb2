/*
 * Holds the two end points of the start/end line as public latitude and longitude fields;
 * MapViewFragment reads them to draw a white segment. The no-argument constructor sets all four
 * fields to 0.
 */
package com.dalratix.jp.dataviewer;

/**************************************************************************
 * クラス名	：	SensorsRecordLine
 * 機能		：	取得されたセンサーデータ一覧の座標位置情報
 **************************************************************************/
public class SensorsRecordLine {
	/**
	 * The float literal 0.0f widens to exactly 0.0 as a double.
	 */
	public double mStartLat = 0.0f;
	public double mStartLon = 0.0f;
	public double mEndLat = 0.0f;
	public double mEndLon = 0.0f;

	/**	コンストラクタ 	*/
	public SensorsRecordLine(double startLat, double startLon, double endLat, double endLon){
		mStartLat = startLat;
		mStartLon = startLon;
		mEndLat = endLat;
		mEndLon = endLon;
	}
	
	/**	コンストラクタ 	*/
	public SensorsRecordLine(){
		mStartLat = 0.0f;
		mStartLon = 0.0f;
		mEndLat = 0.0f;
		mEndLon = 0.0f;
	}

	/**
	 * Prints the four coordinates in declaration order.
	 */
	@Override
	public String toString() {
		return "SensorsRecordLine [" + "mStartLat=" + mStartLat
				+ ", mStartLon=" + mStartLon + ", mEndLat=" + mEndLat
				+ ", mEndLon=" + mEndLon + "]";
	}
}
