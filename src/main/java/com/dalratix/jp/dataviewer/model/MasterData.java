package com.dalratix.jp.dataviewer.model;

/**
 * マスタデータのベースとなるクラス
 */
public class MasterData {

	/**
	 * ファイルパス
	 */
	protected String filepath;
	/**
	 * 最終更新日時
	 */
	protected String lastupdate;

    /**
     * マスタデータのベースとしてのコンストラクタ
     *
     * @param id ID
     * @param filepath File path
     * @param lastupdate Last update
     */
	public MasterData(int id,String filepath, String lastupdate) {

		// The id argument is not stored; only the file path and last-update text are kept, and
		// both can still be replaced later through the setters.
		this.filepath = filepath;
		this.lastupdate = lastupdate;
	}

	/**
     * ファイルパスの取得
     *
     * @return File path
     */
	public String getFilepath() {

		return filepath;
	}
	
	/**
     * ファイルパスの設定
     *
     * @param filepath File path
     */
	public void setFilepath(String filepath) {

		this.filepath = filepath;
	}
	
	/**
     * 最終更新日時の取得
     *
     * @return Last update
     */
	public String getLastupdate() {

		return lastupdate;
	}
	
	/**
     * 最終更新日時の設定
     *
     * @param lastupdate Last update
     */
	public void setLastupdate(String lastupdate) {

		this.lastupdate = lastupdate;
	}
}
