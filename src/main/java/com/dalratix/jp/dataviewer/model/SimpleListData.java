package com.dalratix.jp.dataviewer.model;

import android.graphics.drawable.Drawable;

/**
 * 設定タブの項目選択リストに対応するデータクラス
 */
public class SimpleListData {
	private int cellId;
	private boolean isHeader;
	private boolean isHiddenCmdHeader;
	private int imageLeftId;
	private Drawable image;
	private String firstText;
	private String secondText;
	private String thirdText;
	private boolean isEnable;
	private boolean hasTopPadding;
	private boolean hasTextIndent;
	private boolean hasSectionDivider;

	/**
	* 設定タブの項目選択リストに対応するデータクラスのコンストラクタ.
	*/
	public SimpleListData() {
		// cellId is not set here and starts at 0, and the three texts stay null until set.
		isHeader = false;
		isHiddenCmdHeader = false;
		// The image id starts at -1 and the Drawable at null until a setter stores one.
		imageLeftId = -1;
		image = null;
		// Cells start enabled, with header, hidden header, top padding, indent and divider all
		// off.
		isEnable = true;
		hasTopPadding = false;
		hasTextIndent = false;
        hasSectionDivider = false;
	}

	/**
	 * セルIDの取得.
	 * @return セルID
	 */
	public int getCellId() {
		return cellId;
	}
	
	/**
	 * セルIDの設定.
	 * @param cellId セルID
	 */
	public void setCellId(int cellId) {
		this.cellId = cellId;
	}

	/**
	 * ヘッダセルか否かの判定.
	 * @return ヘッダセル→true,ヘッダセル以外→false
	 */
	public boolean isHeader() {
		return isHeader;
	}
	
	/**
	 * ヘッダセルか否かを設定
	 *
	 * @param isHeader ヘッダセルの場合はtrue、それ以外はfalse
	 */
	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}
	
	/**
	 * ヘッダセルが非表示かどうかを判定.
	 * @return 非表示->true
	 */
	public boolean isHiddenCmdHeader() {
		return isHiddenCmdHeader;
	}
	
	/**
	 * ヘッダセルの表示/非表示状態を設定
	 *
	 * @param isHiddenCmdHeader ヘッダセルが非表示の場合はtrue、それ以外はfalse
	 */
	public void setHiddenCmdHeader(boolean isHiddenCmdHeader) {
		// This flag is separate from isHeader; setting one does not change the other.
		this.isHiddenCmdHeader = isHiddenCmdHeader;
	}
	
	/**
	 * 左側画像IDの取得.
	 * @return 画像ID
	 */
	public int getImageLeftId() {
		return imageLeftId;
	}
	
	/**
	 * 左側画像IDの設定.
	 * @param imageId 画像ID
	 */
	public void setImageLeftId(int imageId) {
		this.imageLeftId = imageId;
	}

	/**
	 * 画像データの取得.
	 * @return 画像データ
	 */
	public Drawable getImage() {
		return image;
	}
	
	/**
	 * 画像データの設定.
	 * @param image 画像データ
	 */
	public void setImage(Drawable image) {
		// The Drawable is kept as passed, not copied.
		this.image = image;
	}
	
	/**
	 * 第一表示テキストの取得.
	 * @return テキスト文字列
	 */
	public String getFirstText() {
		return firstText;
	}
	
	/**
	 * 第一表示テキストの設定.
	 * @param firstText テキスト文字列
	 */
	public void setFirstText(String firstText) {
		this.firstText = firstText;
	}

	/**
	 * 第二表示テキストの取得.
	 * @return テキスト文字列
	 */	
	public String getSecondText() {
		return secondText;
	}
	
	/**
	 * 第二表示テキストの設定.
	 * @param secondText テキスト文字列
	 */	
	public void setSecondText(String secondText) {
		this.secondText = secondText;
	}
	
	/**
	 * 第三表示テキストの取得.
	 * @return テキスト文字列
	 */	
	public String getThirdText() {
		return thirdText;
	}
	
	/**
	 * 第三表示テキストの設定.
	 * @param thirdText テキスト文字列
	 */	
	public void setThirdText(String thirdText) {
		this.thirdText = thirdText;
	}
	
	/**
	 * セル使用可否状態の取得.
	 * @return 使用不可の場合はfalse,使用可能の場合はtrue
	 */
	public boolean isEnable() {
		return isEnable;
	}

	/**
	 * セル使用可否状態の設定.
	 * @param isEnable 使用不可の場合はfalse,使用可能の場合はtrue
	 */
	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	/**
	 * 上部セルスペースの有無を判定.
	 * @return 上部セルスペース有無（有り:true,無し:false）
	 */
	public boolean hasTopPadding() {
		return hasTopPadding;
	}

	/**
	 * 上部セルスペースの設定.
	 * @param hasTopPadding 上部セルスペース有り:true,無し:false
	 */
	public void setHasTopPadding(boolean hasTopPadding) {
		this.hasTopPadding = hasTopPadding;
	}

	/**
	 * テキストインデントの有無を判定.
	 * @return テキストインデントの有無（有り:true,無し:false）
	 */
	public boolean hasTextIndent() {
		return hasTextIndent;
	}
	
	/**
	 * テキストインデントの設定.
	 * @param hasTextIndent テキストインデント有り:true,無し:false
	 */
	public void setHasTextIndent(boolean hasTextIndent) {
		this.hasTextIndent = hasTextIndent;
	}

	/**
	 * セクションディバイダーの有無を判定.
	 * @return セクションディバイダーの有無（有り:true,無し:false）
	 */
	public boolean hasSectionDivider() {
		return hasSectionDivider;
	}
	
	/**
	 * セクションディバイダーの設定.
	 * @param hasSectionDivider セクションディバイダー有り:true,無し:false
	 */
	public void setHasSectionDivider(boolean hasSectionDivider) {
		this.hasSectionDivider = hasSectionDivider;
	}


}
