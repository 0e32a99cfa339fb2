/*
 * Finds the record point of one file and lap that lies closest to a map coordinate and makes it
 * the current position. Each displayed point is measured with Android's distance calculation and
 * compared with the best distance so far. A drag flag is also kept for callers; nothing in this
 * class reads it.
 */
package com.dalratix.jp.dataviewer.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.dalratix.jp.dataviewer.SensorsRecordIF;

/**
 * 座標周辺の、データ群の中から、座標に一番近いdataを現在位置に設定する
 */
public class CalcNearByDataManager {

	private boolean dragStartFlg = false;

	public void getNearByData(LatLng latLng,int fileIndex,int lapIndex ){
		SensorsRecordIF sens = SensorsRecordIF.getInstance();

		int nearPt = sens.getCurrentPosition();
		float[] fLastMin = new float[1];
		Location.distanceBetween(latLng.latitude, latLng.longitude, sens.getRecordData(0, fileIndex, lapIndex).mLat, sens.getRecordData(0, fileIndex, lapIndex).mLon, fLastMin);
		// Passing the same distance twice makes the test pass for any distance that is not NaN, so
		// the scan normally starts with point 0 as the closest so far.
		if (checkDataAndSettingData(fLastMin[0], fLastMin[0], sens.getCurrentPosition(), 0)) {//一番最初の距離よりも近い
			nearPt = 0;
		}
		int cnt = sens.getDispCount(fileIndex, lapIndex);
		for (int i = 1; i < cnt; i++) {
			float[] fLocalMin = new float[1];

			Location.distanceBetween(latLng.latitude, latLng.longitude, sens.getRecordData(i, fileIndex, lapIndex).mLat, sens.getRecordData(i, fileIndex, lapIndex).mLon, fLocalMin);

			//その前の距離よりも近かったら、nearPtを更新し、そのときのfLastMinを更新しておく
			if (checkDataAndSettingData(fLastMin[0], fLocalMin[0], sens.getCurrentPosition(), i)) {
				fLastMin[0] = fLocalMin[0];
				nearPt = i;
			}
		}
		sens.setCurrentPositionFromMap(nearPt);
	}

	public boolean isDragStartFlg() {
		return dragStartFlg;
	}

	public void setDragStartFlg(boolean dragStartFlg) {
		this.dragStartFlg = dragStartFlg;
	}

	/**
	 * 距離の誤差の判定の計算処理
	 * @param fLastMin
	 * @param fLocalMin
	 */
	public boolean checkDataAndSettingData(float fLastMin, float fLocalMin, int currentPt, int pt) {
		// True when the new distance is no longer than the best one so far.
		return (fLastMin >= fLocalMin);
	}

}
