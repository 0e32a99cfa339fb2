package com.dalratix.jp.dataviewer.model;

/**
 * CCUファイル取り込み画面のリストに対応するデータクラス
 */
public class TransferCCUOptionListData {
	private int cellId;                    /** セルIDを保持  */
	private boolean isHeader;              /** セルがヘッダ扱いかを保持 */
	private String firstText;              /** 第1テキストを保持  */
	private String secondText;             /** 第2テキストを保持  */
	private boolean isEnable;              /** 使用可否状態を保持 */
	private boolean hasTopPadding;         /** 上部のスペース有無を保持 */
	private boolean hasRadioButton;        /** ラジオボタン有無を保持 */
	private boolean isRadioButtonChecked;  /** ラジオボタン有りの場合、チェック状態を保持 */
	
	/**
	 * CCUファイル取り込み画面のリストに対応するデータクラス
	 */
	public TransferCCUOptionListData() {
		// cellId starts at -1 and both texts at "", so the text getters return "" rather than null
		// until null is set.
		cellId = -1;
		isHeader = false;
		firstText = "";
		secondText = "";
		// Rows start enabled, with no header and no top padding.
		isEnable = true;
		hasTopPadding = false;
		// The radio button starts hidden and unchecked. The checked flag is kept even when
		// hasRadioButton is false, since the class does not tie the two together.
		hasRadioButton = false;
		isRadioButtonChecked = false;
	}

	/**
	 * CCUファイル取り込み画面のセルIDを取得
	 * @return セルIDを返却。
	 */
	public int getCellId() {
		return cellId;
	}
	
	/**
	 * CCUファイル取り込み画面のセルIDを設定
	 * @param cellId セットするセルID
	 */
	public void setCellId(int cellId) {
		this.cellId = cellId;
	}

	/**
	 * セルがヘッダー扱いかを判定
	 * @return セルがヘッダの場合、trueを返却。それ以外はfalseを返却
	 */
	public boolean isHeader() {
		return isHeader;
	}
	
	/**
	 * セルをヘッダ扱いにするかを設定
	 *
	 * @param isHeader ヘッダにするならtrue、それ以外はfalse
	 */
	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}
	
	/**
	 * CCUファイル取り込み画面の第1表示テキストを取得
	 * @return 第1表示テキストを返却
	 */
	public String getFirstText() {
		return firstText;
	}
	
	/**
	 * CCUファイル取り込み画面の第1表示テキストを設定
	 * @param firstText 第1表示テキスト文字列
	 */
	public void setFirstText(String firstText) {
		this.firstText = firstText;
	}

	/**
	 * CCUファイル取り込み画面の第2表示テキストを取得
	 * @return 第2表示テキストを返却
	 */	
	public String getSecondText() {
		return secondText;
	}
	
	/**
	 * CCUファイル取り込み画面の第2表示テキストを設定
	 * @param secondText 第２表示テキスト文字列
	 */	
	public void setSecondText(String secondText) {
		this.secondText = secondText;
	}

	/**
	 * CCUファイル取り込み画面のセル使用可否状態を返却
	 * @return 使用不可の場合はfalse,使用可能の場合はtrue
	 */
	public boolean isEnable() {
		return isEnable;
	}

	/**
     * CCUファイル取り込み画面のセル使用可否状態を設定
     * @param isEnable 使用不可の場合はfalse,使用可能の場合はtrue
     */
	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	/**
     * CCUファイル取り込み画面の上部スペース有無を返却
     * @return 上部スペースが有る場合はtrue,無い場合はfalseを返却
     */
	public boolean hasTopPadding() {
		return hasTopPadding;
	}

	/**
     * CCUファイル取り込み画面の上部セルスペースの設定
     * @param hasTopPadding 上部セルスペース有り:true,無し:false
     */
	public void setHasTopPadding(boolean hasTopPadding) {
		this.hasTopPadding = hasTopPadding;
	}

	/**
     * CCUファイル取り込み画面のラジオボタン有無を返却
     * @return ラジオボタン表示なしの場合はfalse,ラジオボタン表示有りの場合はtrue
     */
	public boolean hasRadioButton() {
		return hasRadioButton;
	}
	
	/**
     * CCUファイル取り込み画面のラジオボタン表示の設定
     * @param hasRadioButton ラジオボタン表示有り:true,ラジオボタン表示無し:false
     */
	public void setHasRadioButton(boolean hasRadioButton) {
		this.hasRadioButton = hasRadioButton;
	}
	
	/**
     * CCUファイル取り込み画面のラジオボタンチェック状態を取得
     * @return チェック済みの場合：true,未チェックの場合：false
     */
	public boolean isRadioButtonChecked() {
		return isRadioButtonChecked;
	}
	
	/**
     * CCUファイル取り込み画面のラジオボタンチェック状態を設定
     * @param isRadioButtonChecked チェック済みの場合：true,未チェックの場合：false
     */
	public void setRadioButtonChecked(boolean isRadioButtonChecked) {
		// Checking one row here does not uncheck any other row; this class keeps no single-choice
		// rule across rows.
		this.isRadioButtonChecked = isRadioButtonChecked;
	}
}
