/*
 * Robolectric tests of three SQLite-backed adapter singletons: selected laps, favourites and file
 * history, plus the upgrade of a hand-built version-one favourites database. Each adapter is
 * fetched through getInstance. A @Before step calls TestSupport.resetSingletons before every test.
 */
package com.dalratix.jp.dataviewer.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalratix.jp.dataviewer.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdaptersTest {

    /**
     * The Robolectric application context serves both getInstance and the database path of the
     * upgrade test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        TestSupport.resetSingletons();
    }

    @Test
    public void selectedLapsHoldAtMostTwoDistinctLapsAndDeleteTheOldestByIndex() {
        // The trace is: /a lap 1 is added (true), then repeated and refused as a duplicate
        // (false). /b lap 0 is added (true), and /c lap 2 is refused (false) because two laps are
        // already held.
        SelectedLapDBAdapter db = SelectedLapDBAdapter.getInstance(context);
        assertTrue(db.addLapHistory("/a.CTRK", 1));
        assertFalse(db.addLapHistory("/a.CTRK", 1));
        assertTrue(db.addLapHistory("/b.CTRK", 0));
        assertFalse(db.addLapHistory("/c.CTRK", 2));

        // Index 0 is the first lap added, /a, so only /b should remain.
        db.deleteLapHistory(0);
        List<SelectedLapDBAdapter.LapInfo> laps = db.getLapHistory();
        assertEquals(1, laps.size());
        assertEquals("/b.CTRK", laps.get(0).filePath);
    }

    @Test
    public void favouritesAreKeptPerLapAndListedOncePerFile() {
        MasterDBAdapter db = MasterDBAdapter.getInstance(context);
        // The three-argument form stores a timestamp text with each file and lap pair, and the
        // same file may be added for several laps.
        assertTrue(db.addFavorite("/a.CTRK", 0, "2024/05:01 10:00:00.000"));
        assertTrue(db.addFavorite("/a.CTRK", 2, "2024/05:01 10:00:00.000"));
        // The two-argument form returns false here because /a lap 2 is already a favourite.
        assertFalse(db.addFavorite("/a.CTRK", 2));
        assertTrue(db.addFavorite("/b.CSRT", 0, "2024/06:01 10:00:00.000"));

        // /a lap 2 is still a favourite after lap 0 goes, so the file-level isFavorite stays true.
        assertTrue(db.removeFavorite("/a.CTRK", 0));
        assertFalse(db.isFavorite("/a.CTRK", 0));
        assertTrue(db.isFavorite("/a.CTRK"));
        // Two files remain, /a by its lap 2 and /b, and /b.CSRT comes first in the list.
        List<MasterDBAdapter.FileInfo> files = db.getFavoriteFiles();
        assertEquals(2, files.size());
        assertEquals("/b.CSRT", files.get(0).filePath);
    }

    @Test
    public void upgradeFromVersionOneKeepsEachFavouriteFileAsLapZero() {
        // The database is written directly under the adapter's file name, with the single-table
        // layout and version 1. It is closed so the adapter opens it fresh and runs its upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(MasterDBAdapter.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE masterdata (filepath TEXT PRIMARY KEY, lastupdate TEXT NOT NULL)");
        old.execSQL("INSERT INTO masterdata VALUES ('/old.CTRK', '2015/01:02 03:04:05.000')");
        old.setVersion(1);
        old.close();

        List<MasterDBAdapter.Record> records = MasterDBAdapter.getInstance(context).getAllRecords();
        assertEquals(1, records.size());
        assertEquals(0, records.get(0).lapIndex);
        // After the upgrade the old file gets lap index 0, and its last-update text gains a
        // leading "*".
        assertEquals("*2015/01:02 03:04:05.000", records.get(0).timestampText);
    }

    @Test
    public void historyKeepsOneRowPerFileNewestFirst() throws InterruptedException {
        HistoryDBAdapter db = HistoryDBAdapter.getInstance(context);
        db.addFileHistory("/a.CTRK");
        // Sleeping 5 ms keeps the timestamps of successive additions apart, so the order is
        // defined.
        Thread.sleep(5);
        db.addFileHistory("/b.CTRK");
        Thread.sleep(5);
        db.addFileHistory("/a.CTRK");

        // Adding /a again moves it to the front instead of adding a second row, giving [/a, /b].
        assertEquals(Arrays.asList("/a.CTRK", "/b.CTRK"), db.getFileHistory());
    }
}
