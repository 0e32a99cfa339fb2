package com.dalratix.jp.dataviewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * ログ属性毎に対応するデータクラス
 *
 */
public class LogAttrData {
 
    
	//Keys
	private static final String TAG_FILE_NAME			= "Name";
	/**
	 * These tag strings are what getDiffObjList returns, so changing one changes the names callers
	 * receive for a differing field.
	 */
	private static final String TAG_DATE				= "Date";
	private static final String TAG_TIME				= "Time";
	private static final String TAG_WEATHER 			= "Weather";
	private static final String TAG_TEMPERATURE 		= "Temperature";
	private static final String TAG_TIRE 				= "Tire";
	private static final String TAG_USER_NAME 			= "User";
	private static final String TAG_LAP_COUNT 			= "Lap";
	private static final String TAG_TRACK 				= "Track";

	
	/**
	 * All fields are set only by the constructor and there are no setters, so an instance keeps
	 * its values for its whole life.
	 */
	private String mFileName;
	private String mDate;
	private String mTime;
	private int mWeather;
	private String mTemperature;
	private String mTire;
	private String mUserName;
	private String mLapCount;
	private String mTrack;
	

    /**
     * ログ属性毎に対応するデータクラスのコンストラクタ
     *
     * @param fileName File name
     * @param date Date
     * @param time Time
     * @param weather Weather
     * @param temperature Temperature
     * @param tire Tire
     * @param userName User name
     * @param lapCount Lap count
     * @param track Track
     */
 	public LogAttrData(String fileName, String date, String time, int weather, String temperature, String tire, String userName, String lapCount, String track){
		this.mFileName = fileName;
		this.mDate = date;
		this.mTime = time;
		this.mWeather = weather;
		this.mTemperature = temperature;
		this.mTire = tire;
		this.mUserName = userName;
		this.mLapCount = lapCount;
		this.mTrack = track;

 	}

 	/**
     * ログファイルの名前の取得
     *
     * @return File name
     */
 	public String getFileName(){
 		return mFileName;
 	}

 	/**
     * 日付の取得
     *
     * @return Date
     */
 	public String getDate(){
 		return mDate;
 	}

 	/**
     * 時刻の取得
     *
     * @return Time
     */
 	public String getTime(){
 		return mTime;
 	}

 	/**
     * 気象の取得
     *
     * @return Weather
     */
 	public int getWeather(){
 		return mWeather;
 	}

 	/**
     * 気温の取得
     *
     * @return Temperature
     */
 	public String getTemperature(){
 		return mTemperature;
 	}

 	/**
     * タイヤの取得
     *
     * @return Tire
     */
 	public String getTire(){
 		return mTire;
 	}

 	/**
     * ユーザの取得
     *
     * @return User name
     */
 	public String getUserName(){
 		return mUserName;
 	}

 	/**
     * 周回数の取得
     *
     * @return Lap count
     */
 	public String getLapCount(){
 		return mLapCount;
 	}

 	/**
     * トラックの取得
     *
     * @return Track
     */
 	public String getTrack(){
 		return mTrack;
 	}

 	/**
     * Gets the list of attributes whose values differ.
     *
     * @param obj the log attributes to compare.
     * @return The list of attributes with different values, as strings
     */
	public List<String> getDiffObjList(LogAttrData obj){
		// The result lists tags in check order: Name, Date, Time, Weather, Temperature, Tire,
		// User, Track, then Lap. An empty list means every field matched.
		List<String> diffList = new ArrayList<String>();
		String thisVal = "";
		// Every String field of this object must be non-null, since equals is called on it. A null
		// field in obj is reported as a difference.
		String objVal = "";
		
		//Name
		if (!this.mFileName.equals(obj.getFileName())) {
			diffList.add(TAG_FILE_NAME);
		}
		
		//Date
		thisVal = this.mDate;
		objVal = obj.getDate();
		if (!thisVal.equals(objVal)) {
			diffList.add(TAG_DATE);
		}
		
		//Time
		thisVal = this.mTime;
		objVal = obj.getTime();
		if (!thisVal.equals(objVal)) {
			diffList.add(TAG_TIME);
		}
		
		//Weather
		thisVal = String.valueOf(this.mWeather);
		objVal = String.valueOf(obj.getWeather());
		if (!thisVal.equals(objVal)) {
			diffList.add(TAG_WEATHER);
		}
		
		//Temperture
		thisVal = this.mTemperature;
		objVal = obj.getTemperature();
		if (!thisVal.equals(objVal)) {
			diffList.add(TAG_TEMPERATURE);
		}
		
		//Tire
		thisVal = this.mTire;
		objVal = obj.getTire();
		if (!thisVal.equals(objVal)) {
			diffList.add(TAG_TIRE);
		}
		
		//User
		thisVal = this.mUserName;
		objVal = obj.getUserName();
		if (!thisVal.equals(objVal)) {
			diffList.add(TAG_USER_NAME);
		}
		
		//Track
		thisVal = this.mTrack;
		objVal = obj.getTrack();
		if (!thisVal.equals(objVal)) {
			diffList.add(TAG_TRACK);
		}
		
		//Lap
		thisVal = this.mLapCount;
		objVal = obj.getLapCount();
		if (!thisVal.equals(objVal)) {
			diffList.add(TAG_LAP_COUNT);
		}

		return diffList;
	}
}
