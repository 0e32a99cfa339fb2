/*
 * Holds at most two selected laps in a small SQLite table behind one shared adapter. Each lap is a
 * (file path, lap index) pair stored with the time it was added. The methods that touch the table
 * each open the writable database, do their work and close it, all synchronized on the adapter.
 * Laps are added only while fewer than two are stored. getLapHistory lists them oldest first, the
 * order that the positional deleteLapHistory(int) counts in, while getAllRecords and update give
 * whole-row access to the same table.
 */
package com.dalratix.jp.dataviewer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectedLapDBAdapter {
    private static final String DATABASE_NAME = "selectedlap.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Cap on stored laps; addLapHistory refuses new ones once the table holds this many rows.
     */
    private static final int SELECT_LAP_MAX = 2;
    private static final String TABLE_NAME_LAPHISTORY = "laphistory";
    private static final String COL_LAPHISTORY_FILEPATH = "filepath";
    private static final String COL_LAPHISTORY_LAPINDEX = "lapindex";
    private static final String COL_LAPHISTORY_TIMESTAMP = "timestamp";

    private DatabaseHelper mDbHelper;
    private static SelectedLapDBAdapter sInstance = null;

    private SelectedLapDBAdapter(Context context) {
        mDbHelper = new DatabaseHelper(context);
    }

    public static SelectedLapDBAdapter getInstance(Context context) {
        if (sInstance == null)
            sInstance = new SelectedLapDBAdapter(context);
        return sInstance;
    }

    private SQLiteDatabase open() {
        return mDbHelper.getWritableDatabase();
    }

    private void close() {
        mDbHelper.close();
    }

    public synchronized boolean addLapHistory(String filePath, int lapIndex) {
        SQLiteDatabase db = open();
        long recordCount = DatabaseUtils.queryNumEntries(db, TABLE_NAME_LAPHISTORY);
        boolean bDataInserted = false;
        // With the cap at 2, a count of 0 or 1 allows an insert, and a count of 2 returns false
        // without touching the table.
        if (recordCount < SELECT_LAP_MAX) {
            ContentValues values = new ContentValues();
            values.put(COL_LAPHISTORY_FILEPATH, filePath);
            values.put(COL_LAPHISTORY_LAPINDEX, lapIndex);
            values.put(COL_LAPHISTORY_TIMESTAMP, DBUtility.getCurrentTimeStampStr());
            db.insert(TABLE_NAME_LAPHISTORY, null, values);

            // データ追加前と追加後のレコード数を比較する。
            long recordCountNew = DatabaseUtils.queryNumEntries(db, TABLE_NAME_LAPHISTORY);
            // If this exact file and lap is already stored, the insert fails on the primary key
            // and the count is unchanged: with one row stored, adding it again leaves the count at
            // 1 and returns false.
            if(recordCountNew > recordCount) {
                bDataInserted = true;
            }
        }
        close();

        return bDataInserted;
    }

    public synchronized void deleteLapHistory(String filePath) {
        SQLiteDatabase db = open();
        // Removes every lap of the file, which frees slots for new selections.
        db.delete(TABLE_NAME_LAPHISTORY, COL_LAPHISTORY_FILEPATH + " = ?", new String[] {filePath});
        close();
    }

    /**
     * index is a position in getLapHistory's oldest-first list, so 0 removes the earliest
     * selection; an index at or past the list size does nothing, and the null check always passes
     * because getLapHistory always returns a list.
     */
    public synchronized void deleteLapHistory(int index) {
        List<LapInfo> lapInfo = getLapHistory();
        if ((lapInfo != null) && (lapInfo.size() > index)) {
            // Each call here opens and closes the database on its own; Java monitors are
            // reentrant, so calling the other synchronized methods from inside this one does not
            // block.
            deleteLapHistory(lapInfo.get(index).filePath, lapInfo.get(index).lapIndex);
        }
    }

    public synchronized List<LapInfo> getLapHistory() {
        List<LapInfo> lapInfoList = new ArrayList<LapInfo>();

        SQLiteDatabase db = open();
        // Ascending by timestamp text, so position 0 is the lap added first, unlike getAllRecords,
        // which lists newest first.
        Cursor cursor = db.query(true, TABLE_NAME_LAPHISTORY,
                new String[]{COL_LAPHISTORY_FILEPATH, COL_LAPHISTORY_LAPINDEX},
                null, null, null, null, COL_LAPHISTORY_TIMESTAMP + " asc", null);
        for(boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
            lapInfoList.add(new LapInfo(cursor.getString(0), cursor.getInt(1)));
        }
        cursor.close();
        close();
        return lapInfoList;
    }

    /**
     * Deletes the one entry of this file and lap, wherever it stands in the list.
     */
    public synchronized void deleteLapHistory(String filePath, int lapIndex) {
        // lapIndex is bound as text, but the INTEGER affinity of the column makes SQLite compare
        // it as a number, so it still matches the stored value.
        SQLiteDatabase db = open();
            db.delete(TABLE_NAME_LAPHISTORY, COL_LAPHISTORY_FILEPATH + " = ? AND " +
                            COL_LAPHISTORY_LAPINDEX + " = ?",
                    new String[] {filePath, Integer.toString(lapIndex)});
        close();
    }

    public static synchronized boolean dbExists(Context context) {
        return context.getDatabasePath(DATABASE_NAME).exists();
    }

    public synchronized List<SelectedLapDBAdapter.Record> getAllRecords() {
        List<SelectedLapDBAdapter.Record> recordList = new ArrayList<SelectedLapDBAdapter.Record>();
        SQLiteDatabase db = open();
        // A null column list returns all columns in table order, filepath, lapindex, timestamp,
        // for the indexes 0 to 2 below.
        Cursor cursor = db.query(true, TABLE_NAME_LAPHISTORY, null, null,
                null, null, null, COL_LAPHISTORY_TIMESTAMP + " desc", null);
        for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
            String filePath = cursor.getString(0);
            int lapIndex = cursor.getInt(1);
            String timestampText = cursor.getString(2);
            recordList.add(new SelectedLapDBAdapter.Record(filePath, lapIndex, timestampText));
        }
        cursor.close();
        close();

        return recordList;
    }

    /**
     * Selects by the old key and overwrites all three columns, so a selection can move to another
     * file or lap or take a new timestamp that changes its place in getLapHistory; returns false
     * when no row matched.
     */
    public synchronized boolean update(String filePath, int lapIndex, SelectedLapDBAdapter.Record record) {
        SQLiteDatabase db = open();
        ContentValues values = new ContentValues();
        values.put(COL_LAPHISTORY_FILEPATH, record.filePath);
        values.put(COL_LAPHISTORY_LAPINDEX, record.lapIndex);
        values.put(COL_LAPHISTORY_TIMESTAMP, record.timestampText);
        boolean result = (db.update(TABLE_NAME_LAPHISTORY, values,
                COL_LAPHISTORY_FILEPATH + " = ? AND " + COL_LAPHISTORY_LAPINDEX + " = ?",
                new String[]{filePath, Integer.toString(lapIndex)}) > 0);
        close();

        return result;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME_LAPHISTORY + " (" +
                    COL_LAPHISTORY_FILEPATH + " TEXT," +
                    COL_LAPHISTORY_LAPINDEX + " INTEGER," +
                    COL_LAPHISTORY_TIMESTAMP + " TEXT NOT NULL" +
                    ", PRIMARY KEY(" +
                        COL_LAPHISTORY_FILEPATH + ", " +
                        COL_LAPHISTORY_LAPINDEX +
                    ")" +
                    ");"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Changing DATABASE_VERSION clears all selected laps.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LAPHISTORY);
            onCreate(db);
        }
    }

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

    /**
     * An inner, not static, class, so each instance is bound to an adapter instance; code outside
     * this package cannot construct one.
     */
    public class LapInfo {
        public String filePath;
        public int lapIndex;

        LapInfo(String filePath, int lapIndex) {
            this.filePath = filePath;
            this.lapIndex = lapIndex;
        }
    }
}
