package com.dalratix.jp.dataviewer;

/**************************************************************************
 * クラス名	：	OnSensorsDataChangeListener
 * 機能		：	センサーデータ変更内容を通知するリスナー
 **************************************************************************/
public interface OnSensorsDataChangeListener {
	/** 位置情報が変更された	*/
	public void onRecordChanged(SensorsRecordIF.REC_CHANGE_FROM from );
	/** ラップ情報が変更された	*/
	public void onLapChanged();
	/** 任意のレコードを指示したシークが終了した	*/
	public void onRecordSeekComplete();
}
