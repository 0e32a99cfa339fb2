/*
 * Keeps a list of opened file paths in a SQLite table keyed by path, each with a timestamp text
 * from DBUtility, so the list can be read back newest first. One shared adapter wraps a
 * SQLiteOpenHelper. Every public instance method opens the writable database, runs one statement
 * or query and closes the helper before returning. Those methods are synchronized on the adapter,
 * so their open and close pairs cannot interleave. Alongside the path-only history calls,
 * getAllRecords and update read and rewrite whole rows.
 */
package com.dalratix.jp.dataviewer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class HistoryDBAdapter {
    private static final String DATABASE_NAME = "history.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME_FILEHISTORY = "filehistory";
    private static final String COL_FILEHISTORY_FILEPATH = "filepath";
    private static final String COL_FILEHISTORY_TIMESTAMP = "timestamp";

    private DatabaseHelper mDbHelper;
    private static HistoryDBAdapter sInstance = null;

    private HistoryDBAdapter(Context context) {
        mDbHelper = new DatabaseHelper(context);
    }

    /**
     * Creates the single instance from the first Context passed in; later calls return that
     * instance and ignore their argument.
     */
    public static HistoryDBAdapter getInstance(Context context) {
        if (sInstance == null)
            sInstance = new HistoryDBAdapter(context);
        return sInstance;
    }

    private SQLiteDatabase open() {
        return mDbHelper.getWritableDatabase();
    }

    private void close() {
        mDbHelper.close();
    }

    public synchronized void addFileHistory(String filePath) {
        SQLiteDatabase db = open();
        ContentValues values = new ContentValues();
        values.put(COL_FILEHISTORY_FILEPATH, filePath);
        values.put(COL_FILEHISTORY_TIMESTAMP, DBUtility.getCurrentTimeStampStr());

        // filepath is the primary key, so replace removes any existing row for the path and
        // inserts a fresh one; re-adding a file moves it to the top of the history with the
        // current time instead of duplicating it.
        db.replace(TABLE_NAME_FILEHISTORY, null, values);
        close();
    }

    public synchronized void deleteFileHistory(String filePath) {
        SQLiteDatabase db = open();
        // Removing a path that is not stored deletes nothing and raises no error.
        db.delete(TABLE_NAME_FILEHISTORY, COL_FILEHISTORY_FILEPATH + " = ?", new String[] {filePath});
        close();
    }

    public synchronized List<String> getFileHistory() {
        List<String> fileList = new ArrayList<String>();

        SQLiteDatabase db = open();
        // Newest first by timestamp text, which sorts as time because DBUtility writes fixed-width
        // fields; an empty table gives an empty list.
        Cursor cursor = db.query(true,TABLE_NAME_FILEHISTORY, new String[] {COL_FILEHISTORY_FILEPATH},
                null, null, null, null, COL_FILEHISTORY_TIMESTAMP + " desc", null);
        for(boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
            fileList.add(cursor.getString(0));
        }
        cursor.close();
        close();

        return fileList;
    }

    public synchronized static boolean dbExists(Context context) {
        // Checks only for the file, so unlike the instance methods it never creates the database.
        return context.getDatabasePath(DATABASE_NAME).exists();
    }

    public synchronized List<HistoryDBAdapter.Record> getAllRecords() {
        List<HistoryDBAdapter.Record> recordList = new ArrayList<HistoryDBAdapter.Record>();

        SQLiteDatabase db = open();
        // A null column list returns the columns in table order, filepath then timestamp, which
        // the indexes 0 and 1 below rely on.
        Cursor cursor = db.query(true, TABLE_NAME_FILEHISTORY, null,
                null, null, null, null,
                COL_FILEHISTORY_TIMESTAMP + " desc", null);
        for(boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
            String filePath = cursor.getString(0);
            String timestampText = cursor.getString(1);
            recordList.add(new HistoryDBAdapter.Record(filePath, timestampText));
        }
        cursor.close();
        close();

        return recordList;
    }

    /**
     * Finds the row by the old path and overwrites both columns from record, so this can rename an
     * entry or restamp it; returns true only if a row matched.
     */
    public synchronized boolean update(String filePath, HistoryDBAdapter.Record record) {
        SQLiteDatabase db = open();
        ContentValues values = new ContentValues();
        values.put(COL_FILEHISTORY_FILEPATH, record.filePath);
        values.put(COL_FILEHISTORY_TIMESTAMP, record.timestampText);
        boolean result = (db.update(TABLE_NAME_FILEHISTORY, values,
                COL_FILEHISTORY_FILEPATH + " = ?", new String[] {filePath}) > 0);
        close();

        return result;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME_FILEHISTORY + " (" +
                    COL_FILEHISTORY_FILEPATH + " TEXT PRIMARY KEY," +
                    COL_FILEHISTORY_TIMESTAMP + " TEXT NOT NULL" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any schema version change discards all stored history and starts again with an empty
            // table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_FILEHISTORY);
            onCreate(db);
        }
    }

    public static class Record {
        public String filePath;
        public String timestampText;

        public Record(String filePath, String timestampText) {
            this.filePath = filePath;
            this.timestampText = timestampText;
        }
    }
}
