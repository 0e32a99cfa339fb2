package com.dalratix.jp.dataviewer.model;

/**
 * One lap row: time text, rank and favorite flag.
 */
public class LapViewLapInfo {

	/** ラップ時間 */
	private String lapTime;

	/** 順位 */
	private int rank;

	/** お気に入りフラグ */
	private boolean favoriteFlg;

	public LapViewLapInfo() {
		lapTime = "";
		// Rank stays 0 until set. This favorite flag is per lap, separate from the file's flag in
		// FileListData.
		rank = 0;
		favoriteFlg = false;
	}

	/**
	 * ラップ時間を取得
	 *
	 * @return ラップ時間
	 */
	public String getLapTime() {
		return lapTime;
	}

	/**
	 * ラップ時間を設定
	 *
	 * @param lapTime
	 *            lapTime
	 */
	public void setLapTime(String lapTime) {
		this.lapTime = lapTime;
	}

	/**
	 * 順位を取得
	 *
	 * @return 順位
	 */
	public int getRank() {
		return rank;
	}

	/**
	 * 順位を設定
	 *
	 * @param rank
	 *            順位
	 */
	public void setRank(int rank) {
		this.rank = rank;
	}

	/**
	 * お気に入り情報取得
	 *
	 * @return お気に入りフラグ
	 */
	public boolean getFavoriteFlg() {
		return this.favoriteFlg;
	}

	/**
	 * お気に入り情報設定
	 *
	 * @param favoriteFlg
	 *            お気に入りフラグ
	 */
	public void setFavoriteFlg(boolean favoriteFlg) {
		this.favoriteFlg = favoriteFlg;
	}

}
