/*
 * Stores favourites as rows keyed by file path and lap index, each with a last-update timestamp
 * text, behind one shared adapter. Each synchronized method that touches the table opens the
 * writable database, runs one statement and closes it. Every write (add, both removes, update)
 * then stamps UpdateManager with the current time, so other code can tell that favourites changed;
 * isUpdated gives a database-side check against a given moment. The schema version last used is
 * kept in preferences through DBUtility. The helper's onUpgrade carries version 1 favourites into
 * the two-column key as lap 0.
 */
package com.dalratix.jp.dataviewer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalratix.jp.dataviewer.model.UpdateManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MasterDBAdapter {
    public static final String DATABASE_NAME = "masterdata.db";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on an existing database;
     * UpdateLastUsedDBVersion records this value.
     */
    public static final int DATABASE_VERSION = 2;
    private static final String TABLE_NAME = "masterdata";
    private static final String COL_FILE_PATH = "filepath";
    private static final String COL_LAP_INDEX = "lapindex";
    private static final String COL_LASTUPDATE = "lastupdate";

    private static final String PREFERENCE_ITEM_NAME_DBVERSION = "dbversion_master";

    private DatabaseHelper dbHelper;
    private static MasterDBAdapter sInstance = null;

    /**
     * Reads the version stored under this adapter's own preference key, so it is kept apart from
     * the other adapters.
     */
    public static int GetLastUsedDBVersion(Context context) {
        return DBUtility.GetLastUsedDBVersion(context, PREFERENCE_ITEM_NAME_DBVERSION);
    }

    /**
     * Always stores DATABASE_VERSION, currently 2, whatever version the file on disk has.
     */
    public static void UpdateLastUsedDBVersion(Context context) {
        DBUtility.UpdateLastUsedDBVersion(context, PREFERENCE_ITEM_NAME_DBVERSION, DATABASE_VERSION);
    }

    private MasterDBAdapter(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public static MasterDBAdapter getInstance(Context context) {
        if (sInstance == null)
            sInstance = new MasterDBAdapter(context);
        return sInstance;
    }

    private SQLiteDatabase open() {
        return dbHelper.getWritableDatabase();
    }

    private void close() {
        dbHelper.close();
    }

    public synchronized boolean addFavorite(String filePath, int lapIndex) {
        return addFavorite(filePath, lapIndex, DBUtility.getCurrentTimeStampStr());
    }

    public synchronized boolean addFavorite(String filePath, int lapIndex, String timestampText) {
        SQLiteDatabase db = open();
        ContentValues values = new ContentValues();
        values.put(COL_FILE_PATH, filePath);
        values.put(COL_LAP_INDEX, lapIndex);
        values.put(COL_LASTUPDATE, timestampText);

        // The (file path, lap index) pair is the primary key, so inserting an existing favourite
        // returns -1 and yields false, keeping the old timestamp; UpdateManager is notified either
        // way.
        boolean result = (db.insert(TABLE_NAME, null, values) >= 0);
        close();

        // UpdateManagerへ更新を通知
        UpdateManager.getInstance().setFavoriteLastUpdDate(new Date());

        return result;
    }

    public synchronized boolean removeFavorite(String filePath, int lapIndex) {
        SQLiteDatabase db = open();
        // Removes only this lap of the file; returns false when no such favourite existed, though
        // UpdateManager is still notified.
        boolean result = (db.delete(TABLE_NAME, COL_FILE_PATH + " = ? AND " + COL_LAP_INDEX + " = ?",
                new String[]{filePath, Integer.toString(lapIndex)}) > 0);
        close();

        // UpdateManagerへ更新を通知
        UpdateManager.getInstance().setFavoriteLastUpdDate(new Date());

        return result;
    }

    public synchronized boolean removeFavorite(String filePath) {
        SQLiteDatabase db = open();
        // Removes every favourited lap of the file.
        boolean result = (db.delete(TABLE_NAME, COL_FILE_PATH + " = ?", new String[]{filePath}) > 0);
        close();

        // UpdateManagerへ更新を通知
        UpdateManager.getInstance().setFavoriteLastUpdDate(new Date());

        return result;
    }

    public synchronized boolean isFavorite(String filePath, int lapIndex) {
        SQLiteDatabase db = open();
        // Both key columns are matched, so the count can only be 0 or 1.
        long count = DatabaseUtils.queryNumEntries(db, TABLE_NAME, COL_FILE_PATH + " = ? AND " + COL_LAP_INDEX + " = ?", new String[]{filePath, Integer.toString(lapIndex)});
        close();
        return (count > 0);
    }

    public synchronized boolean isFavorite(String filePath) {
        SQLiteDatabase db = open();
        // True when any lap of the file is a favourite.
        long count = DatabaseUtils.queryNumEntries(db, TABLE_NAME, COL_FILE_PATH + " = ?", new String[]{filePath});
        close();
        return (count > 0);
    }

    public synchronized List<MasterDBAdapter.FileInfo> getFavoriteFiles() {
        List<MasterDBAdapter.FileInfo> fileInfoList = new ArrayList<MasterDBAdapter.FileInfo>();

        SQLiteDatabase db = open();
        // Grouping by path gives one entry per file however many laps are favourited, ordered
        // newest first by last-update text; the lap index is not returned.
        Cursor cursor = db.query(true, TABLE_NAME, new String[]{COL_FILE_PATH, COL_LASTUPDATE},
                null, null, COL_FILE_PATH, null, COL_LASTUPDATE + " desc", null);
        for(boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
            String filePath = cursor.getString(0);  //FilePathのカラムインデックスは0
            String timestamp = cursor.getString(1);  //timestampのカラムインデックスは1
            fileInfoList.add(new MasterDBAdapter.FileInfo(filePath, timestamp));
        }
        cursor.close();
        close();

        return fileInfoList;
    }

    public synchronized boolean isUpdated(long timeStamp) {
        SQLiteDatabase db = open();
        // Compares text, not numbers: timeStamp is formatted like the stored values, so the
        // fixed-width fields compare as time. Rows carried over from version 1 start with '*',
        // which sorts below every digit, so they never count as newer.
        long count = DatabaseUtils.queryNumEntries(db, TABLE_NAME, COL_LASTUPDATE + " > ?", new String[]{DBUtility.getTimeStampStr(timeStamp)});
        close();
        return (count > 0);
    }


    public synchronized static boolean dbExists(Context context) {
        return context.getDatabasePath(DATABASE_NAME).exists();
    }

    public synchronized List<MasterDBAdapter.Record> getAllRecords() {
        List<MasterDBAdapter.Record> recordList = new ArrayList<MasterDBAdapter.Record>();

        SQLiteDatabase db = open();
        // Columns come back in table order, filepath, lapindex, lastupdate, matching the indexes
        // 0, 1 and 2 below.
        Cursor cursor = db.query(true, TABLE_NAME, null, null, null, null, null,
                COL_LASTUPDATE + " desc", null);
        for(boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
            String filePath = cursor.getString(0);
            int lapIndex = cursor.getInt(1);
            String timestampText = cursor.getString(2);
            recordList.add(new MasterDBAdapter.Record(filePath, lapIndex, timestampText));
        }
        cursor.close();
        close();

        return recordList;
    }

    /**
     * Selects the row by the old key and writes all three fields from record, so it can move a
     * favourite to another file or lap; UpdateManager is notified whatever the outcome.
     */
    public synchronized boolean update(String filePath, int lapIndex, MasterDBAdapter.Record record) {
        SQLiteDatabase db = open();
        ContentValues values = new ContentValues();
        values.put(COL_FILE_PATH, record.filePath);
        values.put(COL_LAP_INDEX, record.lapIndex);
        values.put(COL_LASTUPDATE, record.timestampText);
        boolean result = (db.update(TABLE_NAME, values,
                COL_FILE_PATH + " = ? AND " + COL_LAP_INDEX + " = ?",
                new String[] {filePath, Integer.toString(lapIndex)}) > 0);
        close();

        // UpdateManagerへ更新を通知
        UpdateManager.getInstance().setFavoriteLastUpdDate(new Date());

        return result;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The path and lap index together form the key, so one file can hold several favourite
            // laps but each lap only once.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                    COL_FILE_PATH + " TEXT," +
                    COL_LAP_INDEX + " INTEGER," +
                    COL_LASTUPDATE + " TEXT NOT NULL" +
                    ", PRIMARY KEY(" +
                    COL_FILE_PATH + ", " +
                    COL_LAP_INDEX +
                    ")" +
                    ");"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Holds the version 1 rows between reading them and recreating the table; it stays
            // empty for any other pair of versions.
            List<FileInfo> fileInfoList = new ArrayList<FileInfo>();

            //データのバックアップを取る (avilableバージョン 1->2 の場合のみ有効)
            if (oldVersion == 1 && newVersion == 2) {
                // Reads only the path and timestamp, the two columns this migration copies from
                // the old table.
                Cursor cursor = db.query(true, TABLE_NAME, new String[]{COL_FILE_PATH, COL_LASTUPDATE},
                        null, null, null, null, COL_LASTUPDATE + " desc", null);
                for(boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
                    String filePath = cursor.getString(0);  //FilePathのカラムインデックスは0
                    String timestamp = cursor.getString(1);  //timestampのカラムインデックスは1
                    fileInfoList.add(new FileInfo(filePath, timestamp));
                }
                cursor.close();
            }

            //テーブルを再作成
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            // Recreating through onCreate gives the version 2 schema; for any upgrade other than 1
            // to 2 the old favourites are dropped and not restored.
            onCreate(db);

            // データを復元する (avilableバージョン 1->2 の場合のみ有効)
            if (oldVersion == 1 && newVersion == 2) {
                // Rows are restored newest first, all at lap 0, so if the old table held a path
                // more than once only the first, newest, insert succeeds; later ones hit the
                // (path, 0) key, and the -1 that insert returns is ignored.
                for (FileInfo fileInfo : fileInfoList) {
                    ContentValues values = new ContentValues();
                    values.put(COL_FILE_PATH, fileInfo.filePath);
                    values.put(COL_LAP_INDEX, 0);  // 0 = avilableバージョン 1->2 の場合のみ有効
                    // すべてバージョン1のときのお気に入り登録情報であることを示すため * を付加する
                    values.put(COL_LASTUPDATE, "*" + fileInfo.timestampText);
                    // Example: an old row with path P and text T becomes (P, 0, "*T").
                    db.insert(TABLE_NAME, null, values);
                }
            }
        }
    }

    /**
     * Per-file summary returned by getFavoriteFiles; its constructor is package-private, so code
     * in other packages can only read these.
     */
    public static class FileInfo {
        public String filePath;
        public String timestampText;

        FileInfo(String filePath, String timestampText) {
            this.filePath = filePath;
            this.timestampText = timestampText;
        }
    }

    /**
     * One full row, as read by getAllRecords and written back by update.
     */
    public static class Record {
        public String filePath;
        public int lapIndex;
        public String timestampText;

        public Record(String filePath, int lapIndex, String timestampText) {
            this.filePath = filePath;
            this.lapIndex = lapIndex;
            this.timestampText = timestampText;
        }
    }
}
