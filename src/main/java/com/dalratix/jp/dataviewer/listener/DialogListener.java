package com.dalratix.jp.dataviewer.listener;

import java.util.EventListener;

/*
 * アラートダイアログ表示に関するリスナー.
 * 
 *  詳細説明
 *     このインターフェースを実装するクラスは、
 *     AlertDialogのポジティブ(OK)ボタンやネガティブ(NG)ボタンが
 *     タッチされたタイミングを検知する。
 */
public interface DialogListener extends EventListener {

	/**
	 * ネガティブ(NG)ボタンがタッチされたことをリスナーに通知します。<br>
	 */
	public void onNegativeClick();

	/**
	 * ポジティブ(OK)ボタンがタッチされたことをリスナーに通知します。<br>
	 */
	public void onPositiveClick(int which, String text);
}
