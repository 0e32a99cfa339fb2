/*
 * Describes one entry of the file list, either a folder or a file, with its path, name, user,
 * stamp text, size, record seconds, icon type, ssid and favourite flag. Three local-time values
 * are computed lazily and cached. The end time is parsed from fileStamp, the stamp text is
 * re-formatted from that end time, and the start time takes the year from that text plus hex
 * month, day and hour from the last path segment. setFileStamp clears all three caches and setPath
 * clears only the start time.
 */
package com.dalratix.jp.dataviewer.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ファイルリスト画面用のファイルデータの格納クラス.
 */
public class FileListData {
	
    /** RECORDタイプ文字列(TRG) */
    public static final String TRG = "CSRT";
    
    /** RECORDタイプ文字列(CCT) */
    public static final String CCT = "CTRK";

	/** フォルダ判定フラグ */
	private boolean isFolder; //true:フォルダ / false:ファイル

    /** ファイルパス(スラッシュ区切り) */
    private String path;
    /** フォルダ名またはファイル名 */
    private String fileName;
    /** Userネーム */
    private  String userName;
    /** ファイルスタンプ(recordEndDate) */
    private  String fileStamp;
    /** ファイルーサイズ */
    private  long fileVolume;
    /** 記録時間(recordTimeSecond) */
    private int recordTime;
    /** アイコンタイプ */
    private  String iconType;

    // ---- 自動連番タイトル
    private String ssid; //ssid

    // ---- お気に入りフラグ
    private boolean favoriteFlg = false;

    // ---- タイムゾーンを考慮したレコード開始日時 
    private Date timeZoneOffsetRecordStartTime;

    // ---- タイムゾーンを考慮したレコード終了日時 
    private Date timeZoneOffsetRecordEndTime;

    // ---- タイムゾーンを考慮したファイルスタンプ(recordEndDate)
    private String timeZoneOffsetFileStamp;


	// ---- フォルダかどうかのアクセサ
	public boolean isFolder() {
		return isFolder;
	}
	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	// ---- ファイルパス(スラッシュ区切り)
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
		// Only the start time depends on the path, so the end time and stamp caches stay valid.
		this.timeZoneOffsetRecordStartTime = null;
	}

	/**
	 * フォルダ名またはファイル名
	 */
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Userネーム
	 */
	public  String getUserName() {
		return userName;
	}
	public  void setUserName(String userName) {
		this.userName = userName;
	}
    
    /**
     * ファイルスタンプ(recordEndDate)
     * */
    public  String getFileStamp() {
		return fileStamp;
	}
    public  void setFileStamp(String fileStamp) {
		this.fileStamp = fileStamp;
		this.timeZoneOffsetRecordStartTime = null;
		this.timeZoneOffsetRecordEndTime = null;
		this.timeZoneOffsetFileStamp = null;
	}
    
    /**
     * ファイルーサイズ
     */
    public long getFileVolume() {
		return fileVolume;
	}

	public void setFileVolume(long fileVolume) {
		this.fileVolume = fileVolume;
	}

	/**
	 * 記録時間(recordTimeSecond)
	 */
	public int getRecordTime() {
		return recordTime;
	}
	public void setRecordTime(int recordTime) {
		this.recordTime = recordTime;
	}

	/**
	 * アイコンタイプ
	 */
	public String getIconType() {
		return iconType;
	}
	public void setIconType(String iconType) {
		this.iconType = iconType;
	}

	/**
	 * 自動連番タイトル
	 */
	public String getSsid() {
		return ssid;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public Date getTimeZoneOffsetRecordStartTime() {
		// Computed once, and left null while the path is null or the stamp cannot be parsed.
		if (timeZoneOffsetRecordStartTime == null && path != null && getTimeZoneOffsetFileStamp() != null) {
			// With no "/" in the path, lastIndexOf gives -1 and the whole path is used.
			int idx = path.lastIndexOf("/");
			String folderName = path.substring(idx+1);

			// The year is taken from the already shifted stamp text, not from the raw stamp.
			int year = Integer.parseInt(getTimeZoneOffsetFileStamp().substring(0,4));
			// The segment needs at least five hex characters. For example "A1F0E" gives month 0xA
			// = 10, day 0x1F = 31 and hour 0x0E = 14.
			int month = Integer.decode("0x".concat(folderName.substring(0,1)));
			int day = Integer.decode("0x".concat(folderName.substring(1,3)));
			int hour = Integer.decode("0x".concat(folderName.substring(3,5)));

			// 月日時はパス末尾の名前から16進数で取得
			Calendar cal = new GregorianCalendar(year, month - 1, day, hour, 0);
			
	        // The same default-zone offset shift as the end time, applied at the start instant.
	        long offset = TimeZone.getDefault().getOffset(cal.getTimeInMillis());
	        timeZoneOffsetRecordStartTime = new Date(cal.getTimeInMillis() + offset);
		}

		return timeZoneOffsetRecordStartTime;
	}

	public Date getTimeZoneOffsetRecordEndTime() {
		if (timeZoneOffsetRecordEndTime == null && fileStamp != null) {
			// The pattern depends on isFolder, and setFolder does not clear the caches, so the
			// folder flag must be set before the first read.
			SimpleDateFormat sdfFrom = new SimpleDateFormat(getSimpleDateFormatterString(), Locale.ENGLISH);

	        Date d= null;
	        try {
	            d = sdfFrom.parse(fileStamp);
	        } catch (ParseException e) {
	            d= null;
	        }
	        
	        // An unparseable stamp leaves the cache null, so parsing is tried again on every call.
	        if (d != null) {
	            long offset = TimeZone.getDefault().getOffset(d.getTime());
	            timeZoneOffsetRecordEndTime = new Date(d.getTime() + offset);
	        }
		}

        return timeZoneOffsetRecordEndTime;
	}

	public String getTimeZoneOffsetFileStamp () {
		if (timeZoneOffsetFileStamp != null) {
			return timeZoneOffsetFileStamp;
		}

		Date date = getTimeZoneOffsetRecordEndTime();
		if (date != null) {
			SimpleDateFormat sdfFrom = new SimpleDateFormat(getSimpleDateFormatterString(), Locale.ENGLISH);
			// Formatting with the same pattern keeps the layout, so in a UTC+9 zone a file stamp
			// ending "10:00:00" becomes "19:00:00".
			timeZoneOffsetFileStamp = sdfFrom.format(date);
			return timeZoneOffsetFileStamp;
		}

		// Null when the stamp is missing or unparseable, which makes
		// getTimeZoneOffsetRecordStartTime skip its computation.
		return null;
	}

	private String getSimpleDateFormatterString() {
		// Folder stamps carry only a date; file stamps also carry the time of day.
		return isFolder ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
	}

	public void setFavoriteFlg(boolean checkFlg) {
		this.favoriteFlg = checkFlg;
	}

	public boolean getFavoriteFlg() {
		return this.favoriteFlg;
	}
}
