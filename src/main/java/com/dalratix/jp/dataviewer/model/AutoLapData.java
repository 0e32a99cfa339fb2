/*
 * Holds a start point (A), a goal point (B), a map centre and zoom, a date string and a file name,
 * and it is Serializable. getDataForXML flattens every field except the file name into an
 * insertion-ordered map keyed by the XML tag constants. setDataFromXML parses such a map back, and
 * the file name comes from its caller. isEqualWithOutMapCoord and getDiffObjList compare the A and
 * B coordinates through isEqualValue at six-decimal precision. They ignore the map centre, zoom
 * and date.
 */
package com.dalratix.jp.dataviewer.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AutoLapData implements Serializable {
	/**
	 * Fixed so that serialized instances keep reading back while the field layout stays the same.
	 */
	private static final long serialVersionUID = 1L;

	/** START/GOAL地点取得結果保存情報：ファイル名のKEY */
	private static final String TAG_FILE_NAME = "FileName";
	/** START地点設定のKEY */
	private static final String TAG_A_POINT = "APoint";
	/** GOAL地点設定のKEY */
	private static final String TAG_B_POINT = "BPoint";

	/**
	 * The root tag is not put into the map by getDataForXML, so whoever writes the XML uses it
	 * from here.
	 */
	public static final String XML_TAG_ROOT = "AutoLapData"; // ルートタグ名

	public static final String XML_TAG_DATE = "Date"; // タグ名
	public static final String XML_TAG_A_POINT_LAT = "APointLat";
	public static final String XML_TAG_A_POINT_LNG = "APointLng";
	public static final String XML_TAG_B_POINT_LAT = "BPointLat";
	public static final String XML_TAG_B_POINT_LNG = "BPointLng";
	public static final String XML_TAG_MAP_LAT = "MapLat";
	public static final String XML_TAG_MAP_LNG = "MapLng";
	public static final String XML_TAG_MAP_ZOOM = "MapZoom";

	// サブタグ
	public static final String XML_TAG_DATA_NODE = "Data";

	/**
	 * Not written by getDataForXML; it is filled only by setDataFromXML's second argument or by
	 * the setters.
	 */
	private String fileNameStr; // ファイル名
	private String dateStr; // 設定日
	private double aPointLat; // START:Latitude
	private double aPointLng; // START:Longitude
	private double bPointLat; // GOAL:Latitude
	private double bPointLng; // GOAL:Longitude
	private double mapLat; // MapLatitude
	private double mapLng; // MapLongitude
	private float mapZoom; // MapZoom

	// デフォルトコンストラクタ
	public AutoLapData() {
		// Strings start empty rather than null, so getDiffObjList's fileNameStr.equals works on a
		// default-constructed instance.
		this.fileNameStr = "";
		this.dateStr = "";
		this.aPointLat = 0.0;
		this.aPointLng = 0.0;
		this.bPointLat = 0.0;
		this.bPointLng = 0.0;
		this.mapLat = 0.0;
		this.mapLng = 0.0;
		this.mapZoom = 0.0f;
	}

	// コンストラクタ
	public AutoLapData(String fileNameStr, String dateStr,
			double aPointLat, double aPointLng, double bPointLat, double bPointLng,
			double mapLat, double mapLng, float mapZoom) {
		this.fileNameStr = fileNameStr;
		this.dateStr = dateStr;
		this.aPointLat = aPointLat;
		this.aPointLng = aPointLng;
		this.bPointLat = bPointLat;
		this.bPointLng = bPointLng;
		this.mapLat = mapLat;
		this.mapLng = mapLng;
		this.mapZoom = mapZoom;
	}

	// XMLデータ用に値を取得
	public LinkedHashMap<String, String> getDataForXML() {
		// LinkedHashMap makes iteration follow put order: NODE_NAME first, then Date, A lat/lng, B
		// lat/lng, map lat/lng and zoom.
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		// "NODE_NAME" carries the child element name, not a field value, and setDataFromXML never
		// reads it.
		data.put("NODE_NAME", XML_TAG_DATA_NODE);
		data.put(XML_TAG_DATE, dateStr);
		// Double.toString gives text that Double.valueOf turns back into the same value, for
		// example 35.5 gives "35.5" and back to 35.5.
		data.put(XML_TAG_A_POINT_LAT, Double.toString(aPointLat));
		data.put(XML_TAG_A_POINT_LNG, Double.toString(aPointLng));
		data.put(XML_TAG_B_POINT_LAT, Double.toString(bPointLat));
		data.put(XML_TAG_B_POINT_LNG, Double.toString(bPointLng));
		data.put(XML_TAG_MAP_LAT, Double.toString(mapLat));
		data.put(XML_TAG_MAP_LNG, Double.toString(mapLng));
		data.put(XML_TAG_MAP_ZOOM, Float.toString(mapZoom));

		return data;
	}

	// XMLデータから値を設定
	public void setDataFromXML(Map<String, String> data, String fileNameStr) {
		// A missing key gives a null that Double.valueOf rejects with NullPointerException, and
		// malformed text gives NumberFormatException. Fields assigned before the failing key keep
		// their new values.
		this.fileNameStr = fileNameStr;
		// Becomes null when the Date key is absent.
		this.dateStr = data.get(XML_TAG_DATE);
		this.aPointLat = Double.valueOf(data.get(XML_TAG_A_POINT_LAT));
		this.aPointLng = Double.valueOf(data.get(XML_TAG_A_POINT_LNG));
		this.bPointLat = Double.valueOf(data.get(XML_TAG_B_POINT_LAT));
		this.bPointLng = Double.valueOf(data.get(XML_TAG_B_POINT_LNG));
		this.mapLat = Double.valueOf(data.get(XML_TAG_MAP_LAT));
		this.mapLng = Double.valueOf(data.get(XML_TAG_MAP_LNG));
		this.mapZoom = Float.valueOf(data.get(XML_TAG_MAP_ZOOM));
	}

	/**
	 * ファイル名取得
	 *
	 * @return ファイル名
	 */
	public String getFileNameStr() {
		return fileNameStr;
	}

	/**
	 * ファイル名設定
	 *
	 * @param fileNameStr
	 *            ファイル名
	 */
	public void setFileNameStr(String fileNameStr) {
		this.fileNameStr = fileNameStr;
	}

	/**
	 * 設定日時取得
	 *
	 * @return 設定日時
	 */
	public String getDateStr() {
		return dateStr;
	}

	/**
	 * 設定日時設定
	 *
	 * @param dateStr
	 *            設定日時
	 */
	public void setDateStr(String dateStr) {
		this.dateStr = dateStr;
	}

	/**
	 * START:緯度設定取得
	 *
	 * @return START:緯度
	 */
	public double getAPointLat() {
		return aPointLat;
	}

	/**
	 * START:緯度設定
	 *
	 * @param aPointLat
	 *            START:緯度
	 */
	public void setAPointLat(double aPointLat) {
		this.aPointLat = aPointLat;
	}

	/**
	 * START:経度設定取得
	 *
	 * @return START:経度
	 */
	public double getAPointLng() {
		return aPointLng;
	}

	/**
	 * START:経度設定
	 *
	 * @param aPointLng
	 *            START:経度
	 */
	public void setAPointLng(double aPointLng) {
		this.aPointLng = aPointLng;
	}

	/**
	 * GOAL:緯度設定取得
	 *
	 * @return GOAL:緯度
	 */
	public double getBPointLat() {
		return bPointLat;
	}

	/**
	 * GOAL:緯度設定
	 *
	 * @param bPointLat
	 *            GOAL:緯度
	 */
	public void setBPointLat(double bPointLat) {
		this.bPointLat = bPointLat;
	}

	/**
	 * GOAL:経度設定取得
	 *
	 * @return GOAL:経度
	 */
	public double getBPointLng() {
		return bPointLng;
	}

	/**
	 * GOAL:経度設定
	 *
	 * @param bPointLng
	 *            GOAL:経度
	 */
	public void setBPointLng(double bPointLng) {
		this.bPointLng = bPointLng;
	}

	/**
	 * Map:緯度設定取得
	 *
	 * @return Map:緯度
	 */
	public double getMapLat() {
		return mapLat;
	}

	/**
	 * Map:緯度設定
	 *
	 * @param mapLat
	 *            Map:緯度
	 */
	public void setMapLat(double mapLat) {
		this.mapLat = mapLat;
	}

	/**
	 * Map:経度設定取得
	 *
	 * @return Map:経度
	 */
	public double getMapLng() {
		return mapLng;
	}

	/**
	 * Map:経度設定
	 *
	 * @param mapLng
	 *            Map:経度
	 */
	public void setMapLng(double mapLng) {
		this.mapLng = mapLng;
	}

	/**
	 * 設定日のタグ名取得
	 *
	 * @return タグ名
	 */
	public static String getXmltagdate() {
		// These static getters return the same constants that are already public fields.
		return XML_TAG_DATE;
	}

	/**
	 * START:緯度のタグ名取得
	 *
	 * @return タグ名
	 */
	public static String getXmltagapointlat() {
		return XML_TAG_A_POINT_LAT;
	}

	/**
	 * START:経度のタグ名取得
	 *
	 * @return タグ名
	 */
	public static String getXmltagapointlng() {
		return XML_TAG_A_POINT_LNG;
	}

	/**
	 * GOAL:緯度のタグ名取得
	 *
	 * @return タグ名
	 */
	public static String getXmltagbpointlat() {
		return XML_TAG_B_POINT_LAT;
	}

	/**
	 * GOAL:経度のタグ名取得
	 *
	 * @return タグ名
	 */
	public static String getXmltagbpointlng() {
		return XML_TAG_B_POINT_LNG;
	}

	/**
	 * Map:緯度のタグ名取得
	 *
	 * @return タグ名
	 */
	public static String getXmltagmaplat() {
		return XML_TAG_MAP_LAT;
	}

	/**
	 * Map:経度のタグ名取得
	 *
	 * @return タグ名
	 */
	public static String getXmltagmaplng() {
		return XML_TAG_MAP_LNG;
	}

	/**
	 * ルートタグ名取得
	 *
	 * @return タグ名
	 */
	public static String getXmltagroot() {
		return XML_TAG_ROOT;
	}

	/**
	 * Map:Zoom設定取得
	 *
	 * @return mapZoom
	 */
	public float getMapZoom() {
		return mapZoom;
	}

	/**
	 * Map:Zoom設定
	 *
	 * @param mapZoom
	 *            mapZoom
	 */
	public void setMapZoom(float mapZoom) {
		this.mapZoom = mapZoom;
	}

	/**
	 * Map:Zoomのタグ名取得
	 *
	 * @return タグ名
	 */
	public static String getXmltagmapzoom() {
		return XML_TAG_MAP_ZOOM;
	}

	/**
	 * Map座標を除外して「起終点座標」が同一かどうかを判断し、 結果を返却<br>
	 *
	 * @param autoLapObj
	 * @return Map座標を除外し、「起終点座標」同一時 true、異なる時 false
	 */
	public boolean isEqualWithOutMapCoord(Object autoLapObj) {
		// AutoLapData does not override equals, so this shortcut is true only for the very same
		// instance. Otherwise the argument must be a non-null AutoLapData, because the cast and
		// field reads below assume it.
		if (this.equals(autoLapObj)){
			return true;
		}
		AutoLapData autoLapData = (AutoLapData) autoLapObj;
		// Start latitude, then start longitude, then the goal pair; the first mismatch returns
		// false.
		if (!isEqualValue(this.aPointLat, autoLapData.aPointLat)) {
			return false;
		} else {
			if (!isEqualValue(this.aPointLng, autoLapData.aPointLng)) {
				return false;
			}
		}

		if (!isEqualValue(this.bPointLat, autoLapData.bPointLat)) {
			return false;
		} else {
			if (!isEqualValue(this.bPointLng, autoLapData.bPointLng)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 設定値を小数点以下6桁でチェックする
	 *
	 * @param value1
	 * @param value2
	 * @return 同一 true、異なる時 false
	 */
	private boolean isEqualValue(double value1, double value2) {
		// 設定されている値を確認
		String value1Str = String.format(Locale.ENGLISH, "%.6f", value1);
		// Locale.ENGLISH fixes the decimal point, so the text does not depend on device settings.
		// Rounding to six places makes 139.7000001 and 139.6999999 both "139.700000", so they
		// count as equal. Close values on either side of a rounding step still differ, for example
		// 0.0000005 gives "0.000001" and 0.0000004 gives "0.000000".
		String value2Str = String.format(Locale.ENGLISH, "%.6f", value2);
		// 値が異なる場合
		if (!value1Str.equals(value2Str)) {
			return false;
		}
		return true;
	}

	/**
	 * 比較先と異なる項目をTagNameリストで返却
	 *
	 * @param dstLapObj
	 *            比較先のbean
	 * @return 異なる項目のTagName
	 */
	public List<String> getDiffObjList(AutoLapData dstLapObj) {

		// Empty when nothing differs, never null; the date and map fields are not examined.
		List<String> diffList = new ArrayList<String>();

		// ファイル名
		if (!this.fileNameStr.equals(dstLapObj.fileNameStr)) {
			diffList.add(TAG_FILE_NAME);
		}

		// START地点
		boolean aPointDiffFlg = false;
		// A change in either coordinate adds a single TAG_A_POINT entry. The list is therefore at
		// most FileName, APoint, BPoint in that order, for example just ["APoint"] when only
		// aPointLng differs.
		if (!isEqualValue(this.aPointLat, dstLapObj.aPointLat)) {
			aPointDiffFlg = true;
		}
		if (!isEqualValue(this.aPointLng, dstLapObj.aPointLng) || aPointDiffFlg) {
			diffList.add(TAG_A_POINT);
		}

		// GOAL地点
		boolean bPointDiffFlg = false;
		if (!isEqualValue(this.bPointLat, dstLapObj.bPointLat)) {
			bPointDiffFlg = true;
		}
		if (!isEqualValue(this.bPointLng, dstLapObj.bPointLng) || bPointDiffFlg) {
			diffList.add(TAG_B_POINT);
		}

		return diffList;
	}

}
