/*
 * Mutable holder with no behaviour: one int that starts at Integer.MAX_VALUE and eight string
 * fields that start empty rather than null.
 */
package org.achartengine.util;

public class CompareGraphDispInfo {
	// センサ表示シーケンス番号
	public int mSensorDispSeqNo = Integer.MAX_VALUE;
	public String mSensorLongName = "";
	public String mSensorYValMin = "";
	public String mSensorYValMax = "";
	public String mSensorYValStep = "";
	public String mSensorUnit = "";
	
	public String mMasterTxtVal = "";
	public String mSlaveTxtVal = "";
	public String mDiffTxtVal = "";
}
