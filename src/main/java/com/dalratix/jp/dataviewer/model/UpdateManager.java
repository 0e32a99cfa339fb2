/*
 * Tracks when each screen (calendar, list view, download list) was last shown and when each kind
 * of data that can affect a screen was last changed. Callers record a display time after showing a
 * screen and an update time after changing data. Each isXxxRedisplay method compares one screen's
 * display time with the update times that affect it. It returns true if the screen was never shown
 * or was shown before any of those updates. One shared object is handed out by getInstance.
 */
package com.dalratix.jp.dataviewer.model;

import android.app.Application;

import java.util.Date;

/**
 * 各Activityで表示されているデータの最終表示日時と最終更新日時を管理するためのManagerクラス
 *
 */
public class UpdateManager extends Application {
    /**
     * Shared object returned by getInstance; callers that go through getInstance read and write
     * the same dates.
     */
    private static UpdateManager instance;

    /** カレンダーを表示した日時を保持 */
    private Date calendarDispDate;
    
    /** ListViewを表示した日時を保持 */
    private Date listViewDispDate;
    
    /** ダウンロードリストを表示した日時を保持 */
    private Date downloadDispDate;
    
    /** カレンダー表示に影響のある更新日時を保持 */
    private Date calendarLastUpdDate;

    /** ListView表示に影響のある更新日時を保持 */
    private Date listViewLastUpdDate;

    /** ダウンロードリストに影響のある更新日時を保持 */
    private Date downloadLastUpdDate;

    /** ユーザー（自身）プロファイルの更新日時を保持 */
    private Date userLastUpdDate;
    
    /** その他設定項目の最終更新日時を保持 */
    private Date optionLastUpdDate;

    /** お気に入りの最終更新日時を保持 */
    private Date favoriteLastUpdDate;

    /**
     * {@code UpdateManager}のインスタンス取得
     * @return インスタンス
     */
    public static UpdateManager getInstance() {
        // Built on the first call; every later call returns that same object.
        if (instance == null)
            instance = new UpdateManager();
        return instance;
    }
 
    /**
     * カレンダーを表示した日時を取得
     * @return 表示した日時
     */
    public Date getCalendarDispDate() {
        return calendarDispDate;
    }
    
    /**
     * カレンダーを表示した日時をセット
     * @param date セットする日時
     */
    public void setCalendarDispDate(Date date) {
        this.calendarDispDate = date;
    }
    
    /**
     * ListViewを表示した日時を取得
     *
     * @return 表示した日時
     */
    public Date getListViewDispDate() {
        return listViewDispDate;
    }
    
    /**
     * ListViewを表示した日時をセット
     * @param date 日時
     */
    public void setListViewDispDate(Date date) {
        this.listViewDispDate = date;
    }
    
    /**
     * ダウンロードリストを表示した日時を取得
     *
     * @return 表示した日時
     */
    public Date getDownloadDispDate() {
        return downloadDispDate;
    }
    
    /**
     * ダウンロードリストを表示した日時をセット
     * @param date 日時
     */
    public void setDownloadDispDate(Date date) {
        this.downloadDispDate = date;
    }
    
    /**
     * カレンダー表示に影響のある更新日時を取得
     * @return 最終更新日
     */
    public Date getCalendarLastUpdDate() {
        return calendarLastUpdDate;
    }
    
    /**
     * カレンダー表示に影響のある更新日時をセット
     * @param date セットする日時
     */
    public void setCalendarLastUpdDate(Date date) {
        this.calendarLastUpdDate = date;
    }
    
    /**
     * ListView表示に影響のある更新日時を取得
     *
     * @return 最終更新日
     */
    public Date getListViewLastUpdDate() {
        return listViewLastUpdDate;
    }
    
    /**
     * ListView表示に影響のある更新日時をセット
     * @param date セットする日時
     */
    public void setListViewLastUpdDate(Date date) {
        this.listViewLastUpdDate = date;
    }
    
    /**
     * ダウンロードリストに影響のある更新日時を取得
     *
     * @return 最終更新日
     */
    public Date getDownloadLastUpdDate() {
        return downloadLastUpdDate;
    }
    
    /**
     * ダウンロードリストに影響のある更新日時をセット
     * @param date セットする日時
     */
    public void setDownloadLastUpdDate(Date date) {
        this.downloadLastUpdDate = date;
    }
    
    /**
     * ユーザー（自身）プロファイルの最終更新日時を取得
     *
     * @return 最終更新日
     */
    public Date getUserLastUpdDate() {
        return userLastUpdDate;
    }
    
    /**
     * ユーザー（自身）プロファイルの更新日時をセット
     * @param date セットする日時
     */
    public void setUserLastUpdDate(Date date) {
        this.userLastUpdDate = date;
    }
    
    /**
     * その他設定項目の最終更新日時を取得
     *
     * @return 最終更新日
     */
    public Date getOptionLastUpdDate() {
        return optionLastUpdDate;
    }
    
    /**
     * その他設定項目の更新日時をセット
     * @param date セットする日時
     */
    public void setOptionLastUpdDate(Date date) {
        this.optionLastUpdDate = date;
    }

    /**
     * 設定項目に関連する更新日時に照らし合わせ、カレンダーの再表示判定を行う
     *
     * @return 再表示の必要性
     */
    public boolean isCalanderRedisplay() {
        // A calendar never shown needs drawing. This check must come first, because the before()
        // calls below would throw on a null display date.
        if (calendarDispDate == null) {
            return true;
        }
        else if ((listViewLastUpdDate != null) && (calendarDispDate.before(listViewLastUpdDate))) {
            return true;
        }
        else if ((downloadLastUpdDate != null) && (calendarDispDate.before(downloadLastUpdDate))) {
            return true;
        }
        else if ((userLastUpdDate != null) && (calendarDispDate.before(userLastUpdDate))) {
            return true;
        }
        else if ((optionLastUpdDate != null) && (calendarDispDate.before(optionLastUpdDate))) {
            return true;
        }
        else {
            // Reached only when the calendar was shown and no relevant update is strictly later
            // than that.
            return false;
        }
    }
    /**
     * 設定項目に関連する更新日時に照らし合わせ、ListViewの再表示判定を行う
     *
     * @return 再表示の必要性
     */
    public boolean isListviewRedisplay() {
        // A list never shown needs drawing. This check also guards the before() calls below
        // against a null receiver.
        if (listViewDispDate == null) {
            return true;
        }
        else if ((calendarLastUpdDate != null) && (listViewDispDate.before(calendarLastUpdDate))) {
            return true;
        }
        else if ((downloadLastUpdDate != null) && (listViewDispDate.before(downloadLastUpdDate))) {
            return true;
        }
        else if ((userLastUpdDate != null) && (listViewDispDate.before(userLastUpdDate))) {
            return true;
        }
        else if ((optionLastUpdDate != null) && (listViewDispDate.before(optionLastUpdDate))) {
            return true;
        }
        else if ((favoriteLastUpdDate != null) && (listViewDispDate.before(favoriteLastUpdDate))) {
            // Favorite updates are checked only here, so they never force the calendar or the
            // download list to redraw.
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * 設定項目に関連する更新日時に照らし合わせ、ダウンロードリストの再表示判定を行う
     *
     * @return 再表示の必要性
     */
    public boolean isDownloadRedisplay() {
        // A download list never shown needs drawing. Only user and option updates can make an
        // already shown list stale.
        if (downloadDispDate == null) {
            return true;
        }
        else if ((userLastUpdDate != null) && (downloadDispDate.before(userLastUpdDate))) {
            return true;
        }
        else if ((optionLastUpdDate != null) && (downloadDispDate.before(optionLastUpdDate))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * お気に入りの最終更新日時をセット
     *
     * @param date セットする日時
     */
    public void setFavoriteLastUpdDate(Date date) {
        // The value set here is read only by isListviewRedisplay, apart from its getter.
        this.favoriteLastUpdDate = date;
    }

    /**
     * お気に入りの最終更新日時を取得
     *
     * @return 最終更新日
     */
    public Date getFavoriteLastUpdDate() {
        return favoriteLastUpdDate;
    }
}
