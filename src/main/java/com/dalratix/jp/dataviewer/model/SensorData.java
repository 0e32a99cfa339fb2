/*
 * Holds the state of one sensor entry: a selection flag, the sensor name, its value as text, text
 * and background colours as strings, and a display order number. Every member is a plain getter or
 * setter with no checks. Fields start as false, null or 0 until set.
 */
package com.dalratix.jp.dataviewer.model;

/**
 * 各センサーに対応するデータクラス
 *
 */
public class SensorData {

	private boolean mbSelected;         /** 選択された場合はtrue */
	private String mStrSensorName;      /** センサー名を格納 */
	private String mStrSensorValue;     /** センサーに対応する値を格納 */
	private String mStrSensorTextColor; /** センサーに対応する値の文字色を格納 */
	private String mStrSensorBackColor; /** センサーに対応する値の背景色を格納 */
	/**
	 * Display order number. It stays 0 until setDispSeqNo is called, so entries that are never
	 * numbered all share 0.
	 */
	private int mDispSeqNo;
	
	public boolean isSelected() {
		return mbSelected;
	}

	public void setSelected(boolean mbSelected) {
		this.mbSelected = mbSelected;
	}

	public String getSensorName() {
		return mStrSensorName;
	}

	public void setSensorName(String value) {
		this.mStrSensorName = value;
	}

	public String getSensorValue() {
		return mStrSensorValue;
	}

	public void setSensorValue(String value) {
		this.mStrSensorValue = value;
	}

	public String getSensorTextColor() {
		return mStrSensorTextColor;
	}

	public void setSensorTextColor(String color) {
		this.mStrSensorTextColor = color;
	}

	public String getSensorBackColor() {
		return mStrSensorBackColor;
	}

	public void setSensorBackColor(String color) {
		this.mStrSensorBackColor = color;
	}

	public int getDispSeqNo() {
		return mDispSeqNo;
	}

	public void setDispSeqNo(int seqNo) {
		this.mDispSeqNo = seqNo;
	}

}
