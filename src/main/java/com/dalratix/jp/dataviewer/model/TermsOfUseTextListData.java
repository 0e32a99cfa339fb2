package com.dalratix.jp.dataviewer.model;

/**
 * 利用規約のリストに対応するデータクラス
 *
 */
public class TermsOfUseTextListData {
	private String mstrMainText;      /** 本文  */
	
	/**
	 * 利用規約のリストに対応するデータクラスのコンストラクタ.
	 * @param mainText Main text
	 */
	public TermsOfUseTextListData(String mainText) {
		// The text is kept as passed; null is accepted and getMainText then returns null.
		this.mstrMainText = mainText;
	}
	
	/**
	 * 本文テキストの取得.
	 * @return 本文テキスト
	 */
	public String getMainText() {
		return this.mstrMainText;
	}
	
	/**
	 * 本文テキストの設定.
	 * @param mainText Main text
	 */
	public void setMainText(String mainText) {
		this.mstrMainText = mainText;
	}
}
