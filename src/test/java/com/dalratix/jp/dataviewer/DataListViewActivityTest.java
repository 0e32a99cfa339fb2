/*
 * Drives the log list screen and the screens it opens under Robolectric, as a user would. Logs are
 * written under the app's default directory through TestLogs, the list activity is built, and each
 * test waits until its progress bar hides. Rows are then read back by measuring and laying out the
 * list so that its section rows and grid cells exist. Helpers tap cells, long-press them and pick
 * toolbar or file-menu items, then follow the started intents into the graph, lap selection,
 * detail editing, sharing, import and folder picking. setUp resets singletons and marks the
 * tutorial as seen before every test, so rows and settings do not carry from one test to the next.
 */
package com.dalratix.jp.dataviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.db.HistoryDBAdapter;
import com.dalratix.jp.dataviewer.db.MasterDBAdapter;
import com.dalratix.jp.dataviewer.db.SelectedLapDBAdapter;
import com.dalratix.jp.dataviewer.jni.JNISupport;
import com.dalratix.jp.dataviewer.util.CipherFileIo;
import com.dalratix.jp.dataviewer.util.SdFileIo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/** The log list and the jobs that it opens, driven through the screens as a user does. */
@RunWith(RobolectricTestRunner.class)
public class DataListViewActivityTest {

    /**
     * The application Robolectric creates for each test; setUp casts it to AppApplication, so the
     * tests need that application class.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's default log directory as JNISupport reports it; the list opens here and the tests
     * store their logs and folders under it.
     */
    private File root;
    /**
     * The log from TestLogs.sample(); the tests expect it in the opened list as the row named
     * Sample and use its path for favourites, history, edits and sharing.
     */
    private File sample;

    @Before
    public void setUp() throws Exception {
        // Runs first so that singletons reached through getInstance, such as the database
        // adapters, start afresh in each test.
        TestSupport.resetSingletons();
        // Grants both location permissions up front, so any screen that checks them finds them
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // a later start: the tutorial was seen
        ((AppApplication) app).getSettingData().setInitialStartup(false);
        // Read after the reset so the path matches this test's fresh state.
        root = new File(JNISupport.getDefaultDirectoryPath());
        sample = TestLogs.sample();
    }

    /**
     * The list loads in the background and hides the bar only when it is done, so one looper idle
     * is not enough. Call this after every open, folder tap or category change, before reading
     * rows.
     */
    private static void loaded(Activity list) throws InterruptedException {
        View progress = list.findViewById(R.id.progressBar);
        TestSupport.await(() -> progress.getVisibility() != View.VISIBLE);
    }

    private DataListViewActivity open(Intent intent) throws InterruptedException {
        // setup() runs the activity through create, start and resume, which starts the first load.
        DataListViewActivity list = Robolectric.buildActivity(DataListViewActivity.class, intent).setup().get();
        loaded(list);
        return list;
    }

    /**
     * A plain intent opens the normal list; the folder-picker test passes an intent carrying a
     * "folder" extra instead.
     */
    private DataListViewActivity open() throws InterruptedException {
        return open(new Intent(app, DataListViewActivity.class));
    }

    /** Lays the list out as the screen shows it. */
    private static ListView laidOut(Activity list) {
        // Robolectric does not lay views out on its own, and without a layout pass the ListView
        // has no child rows, so getChildCount would be 0.
        ListView listView = list.findViewById(R.id.fileListView);
        // An exact height of 4000 lets every section of these small listings get a row; any row
        // that fell below that height would not be created and would be missing from the result.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 4000);
        return listView;
    }

    /** What the list shows: each section's header ("" for none) and the names in its rows. */
    static List<String> shown(Activity list) {
        // Each child row is one section. For example, a section whose header is hidden and that
        // holds one folder cell A gives " A", and header H with cells A and B gives "H A B".
        ListView listView = laidOut(list);
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            TextView header = row.findViewById(R.id.section_header_text);
            // Visibility is read from the header's parent, because that container is what the list
            // hides for sections without a header; the text view alone may still report visible.
            StringBuilder names = new StringBuilder(((View) header.getParent()).getVisibility() == View.VISIBLE ? header.getText() : "");
            GridView grid = row.findViewById(R.id.section_gridview);
            // Grid cells also exist only because laidOut just ran a layout pass.
            for (int j = 0; j < grid.getChildCount(); j++) {
                names.append(" ").append(((TextView) grid.getChildAt(j).findViewById(R.id.file_name)).getText());
            }
            sections.add(names.toString());
        }
        return sections;
    }

    private static GridView grid(Activity list, int section) {
        // Lays the list out again on every call, so the section index refers to the listing as it
        // is now, after any reload.
        return laidOut(list).getChildAt(section).findViewById(R.id.section_gridview);
    }

    private static void tap(Activity list, int section, int row) {
        GridView grid = grid(list, section);
        // Passes the row as both position and id, which is what the grid's click listener receives
        // on a real tap.
        grid.performItemClick(grid.getChildAt(row), row, row);
    }

    /** A long press on a row: the file menu. */
    private static AlertDialog longPress(Activity list, int section, int row) {
        GridView grid = grid(list, section);
        // Calls the grid's long-click listener directly with the cell, position and id; that
        // listener is expected to show the file menu, which TestSupport.dialog returns.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(row), row, row);
        return TestSupport.dialog();
    }

    /**
     * Item indexes used here: 0 opens the details editor, 1 shares and 3 deletes. The idle
     * afterwards runs the work that the chosen item posts.
     */
    private static void fileMenu(Activity list, int section, int row, int item) {
        shadowOf(longPress(list, section, row)).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A toolbar item of the menu that the screen built. */
    private static void menu(Activity screen, int id) {
        // Idles first so the toolbar menu built after the last reload exists before the item is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
        // A disabled item fails here instead of being handled as if the user could press it.
        assertTrue(item.isEnabled());
        // Calls the handler directly; the idle after it runs what the handler posts.
        screen.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsFoldersThenLogsByDateInEachCategoryAndMovesThroughFolders() throws Exception {
        // Logs get the timestamp passed as the last argument; the boolean flag decides whether the
        // list can read a date from the log.
        TestLogs.store(root, "street.CSRT", TestLogs.circuit("TRG", true, 100), "2024-06-01 12:00:00");
        // With the flag false, this log is listed under "Unknown date" whatever time it is stored
        // with.
        TestLogs.store(root, "nodate.CTRK", TestLogs.circuit("CCT", false, 100), "2000-01-01 12:00:00");
        TestLogs.store(root, "old.CTRK", TestLogs.circuit("CCT", true, 100), "2024-05-12 08:00:00");
        TestLogs.store(new File(root, "trip/day2"), "inner.CSRT", TestLogs.circuit("TRG", true, 100), "2024-06-02 12:00:00");
        // An empty folder; the expected root listing holds only "trip", so the list leaves empty
        // folders out.
        new File(root, "empty").mkdirs();
        // Marks the sample as a favourite so the favourite category has a row.
        MasterDBAdapter.getInstance(app).addFavorite(sample.getPath(), 0);

        DataListViewActivity list = open();
        // Folders come first in a section with a hidden header, then date sections newest first.
        // Sample shares a date section with old.CTRK, and the undated log comes last.
        assertEquals(List.of(" trip", "2024-06-01 street.CSRT", "2024-05-12 Sample old.CTRK", "Unknown date nodate.CTRK"), shown(list));
        // Each category keeps the folder row and filters only the logs.
        String[] categories = {
                "[ trip, 2024-05-12 Sample old.CTRK, Unknown date nodate.CTRK]", // track
                "[ trip, 2024-06-01 street.CSRT]", // street
                "[ trip, 2024-05-12 Sample]", // favourite
                "[ trip, Unknown date nodate.CTRK]"}; // no date
        ViewGroup segments = list.findViewById(R.id.segmentControlCategory);
        // Segments 1 to 4 pick track, street, favourite and no-date in that order; each click
        // reloads, so every pass waits before reading.
        for (int i = 1; i <= 4; i++) {
            segments.getChildAt(i).performClick();
            loaded(list);
            assertEquals(categories[i - 1], shown(list).toString());
        }
        // Back to segment 0 (all) so "trip" is again section 0, row 0.
        segments.getChildAt(0).performClick();
        loaded(list);

        // Tapping a folder cell enters it; the folder label then shows the path relative to root.
        tap(list, 0, 0);
        loaded(list);
        assertEquals("/trip", ((TextView) list.findViewById(R.id.folder)).getText().toString());
        assertEquals(List.of(" day2"), shown(list));
        // The nested folder holds only a log, so its listing is one date section.
        tap(list, 0, 0);
        loaded(list);
        assertEquals(List.of("2024-06-02 inner.CSRT"), shown(list));

        // Toolbar id 0 goes up one folder, from the nested folder back to "/trip".
        menu(list, 0); // up folder
        loaded(list);
        assertEquals("/trip", ((TextView) list.findViewById(R.id.folder)).getText().toString());
        // Back inside a folder goes up a level instead of leaving the screen.
        list.getOnBackPressedDispatcher().onBackPressed();
        loaded(list);
        // Four sections, as in the first listing at root.
        assertEquals(4, shown(list).size());
        // At root, back finishes the activity.
        list.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void logsWithoutADateComeAfterTheDatedOnes() throws Exception {
        TestLogs.store(root, "a.CTRK", TestLogs.circuit("CCT", true, 100), "2024-05-01 12:00:00");
        // Stored without a timestamp, this log ends up in a section with a hidden header, placed
        // after all dated sections.
        TestLogs.store(root, "b.CTRK", TestLogs.circuit("CCT", true, 100));
        TestLogs.store(root, "c.CTRK", TestLogs.circuit("CCT", true, 100), "2024-06-01 12:00:00");
        assertEquals(List.of("2024-06-01 c.CTRK", "2024-05-12 Sample", "2024-05-01 a.CTRK", " b.CTRK"), shown(open()));
    }

    @Test
    public void aFolderThatIsGoneLoadsEmpty() throws Exception {
        // getParentFile of the stored log is the "trip" folder, deleted later.
        File trip = TestLogs.store(new File(root, "trip"), "inner.CSRT", TestLogs.circuit("TRG", true, 100), "2024-06-02 12:00:00").getParentFile();
        DataListViewActivity list = open();
        tap(list, 0, 0);
        loaded(list);
        // Deletes the open folder with the app's own recursive delete while the list still shows
        // it.
        assertTrue(new SdFileIo().deleteFileRecursively(trip.getPath()));
        ((ViewGroup) list.findViewById(R.id.segmentControlCategory)).getChildAt(1).performClick();
        // The category change reloads the vanished folder; it must show nothing rather than fail.
        loaded(list);
        assertEquals(List.of(), shown(list));
    }

    @Test
    public void streetLogsOpenTheGraphAfterRepairAndCircuitLogsTheLapSelection() throws Exception {
        // Two values after the flag; every log tapped in this test is expected to load with 2
        // laps.
        String raw = TestLogs.circuit("TRG", true, 100, 100);
        TestLogs.store(root, "intact.CSRT", raw, "2024-06-03 12:00:00");
        // The same data with one more record appended; this file is expected to open after damage
        // recovery.
        TestLogs.store(root, "damaged.CSRT", raw + "1700000099000,35.0", "2024-06-02 12:00:00");
        // Undated data under a name in date-time form; this file is expected to open after
        // time-stamp recovery.
        TestLogs.store(root, "20240601_120000.CSRT", TestLogs.circuit("TRG", false, 100, 100), "2000-01-01 12:00:00");
        DataListViewActivity list = open();
        assertEquals(4, shown(list).size());

        // Expected recovery result for each tapped log, in the same order as the sections below.
        int[] results = {0, SensorsRecordIF.RET_DAMAGE_RECOVERY, SensorsRecordIF.RET_TIME_STAMP_RECOVERY};
        // Section 0 holds the newest (intact) log, 1 the damaged one, 3 the undated one; section 2
        // holds Sample, which is tapped last.
        int[] sections = {0, 1, 3};
        for (int i = 0; i < 3; i++) {
            tap(list, sections[i], 0);
            // getNextStartedActivity consumes the intent, so each pass reads the one its own tap
            // started.
            Intent graph = shadowOf(list).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), graph.getComponent().getClassName());
            assertEquals(results[i], graph.getIntExtra("recoveryresult", -1));
            // Street logs open with filetype 1; the circuit sample below opens with 0.
            assertEquals(1, graph.getIntExtra("filetype", -1));
            String path = graph.getStringExtra("path");
            // The intact log opens in place, while a repaired log opens from a new file whose name
            // starts with RecoveryFile_.
            assertTrue(new File(path).getName().startsWith(i == 0 ? "intact" : "RecoveryFile_"));
            // The lap count comes from the shared SensorsRecordIF singleton, so the tap has
            // already loaded the log before the graph starts.
            assertEquals(2, SensorsRecordIF.getInstance().getTotalLap(0));
            // Building MainActivity from the same intent checks that it accepts these extras: it
            // stays open and uses the filename extra as its title.
            MainActivity screen = Robolectric.buildActivity(MainActivity.class, graph).setup().get();
            assertFalse(screen.isFinishing());
            assertEquals(graph.getStringExtra("filename"), screen.getSupportActionBar().getTitle().toString());
        }

        // Sample is a circuit log, so its tap opens lap selection instead of the graph.
        tap(list, 2, 0);
        Intent laps = shadowOf(list).getNextStartedActivity();
        assertEquals(CompareActivity.class.getName(), laps.getComponent().getClassName());
        assertEquals(sample.getPath(), laps.getStringExtra("select_file"));
        assertEquals(0, laps.getIntExtra("filetype", -1));
    }

    @Test
    public void editingTheDetailsSavesThemIntoTheAttributeBlock() throws Exception {
        // The controller is kept so the list can be stopped while the editor is open and restarted
        // afterwards, as when the user returns.
        ActivityController<DataListViewActivity> controller = Robolectric.buildActivity(DataListViewActivity.class).setup();
        DataListViewActivity list = controller.get();
        loaded(list);
        // File menu item 0 on the first row, Sample, opens the details editor.
        fileMenu(list, 0, 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(sample.getPath(), edit.getStringExtra(EditDataPropertyActivity.PARA_FULL_PATH));
        controller.pause().stop();

        EditDataPropertyActivity screen = Robolectric.buildActivity(EditDataPropertyActivity.class, edit).setup().get();
        ((EditText) screen.findViewById(R.id.text_Name)).setText("Morning ride");
        ((EditText) screen.findViewById(R.id.text_Tire)).setText("slick");
        // DatePicker months count from 0, so month 6 below is July, as the expected shown date
        // later confirms.
        screen.findViewById(R.id.text_Date).performClick();
        ((DatePicker) TestSupport.dialog().findViewById(R.id.datePicker)).updateDate(2024, 6, 20);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        // The time dialog holds hour and minute pickers and a number picker for the seconds; 15
        // becomes the seconds.
        screen.findViewById(R.id.lbl_Time).performClick();
        AlertDialog timeDialog = TestSupport.dialog();
        TimePicker time = timeDialog.findViewById(R.id.timePicker);
        time.setHour(9);
        time.setMinute(30);
        ((NumberPicker) timeDialog.findViewById(R.id.numberPicker)).setValue(15);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        screen.findViewById(R.id.text_Weather).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView weathers = ShadowDialog.getLatestDialog().findViewById(R.id.weatherListView);
        // The weather at position 2 is rain; it is stored as "3" in the attribute block, as the
        // assertion below shows.
        weathers.performItemClick(weathers.getChildAt(2), 2, 2);
        assertEquals(app.getString(R.string.lbl_weather_rain), ((TextView) screen.findViewById(R.id.text_Weather)).getText().toString());

        // Back both saves the details and finishes the editor.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        // the shown local time is stored in UTC after the log
        byte[] bytes = Files.readAllBytes(sample.toPath());
        // Bytes 12 to 19 hold a big-endian long, the length of the log data that starts at byte
        // 20; the attribute JSON follows that data. For example, a length of 1000 puts the JSON at
        // byte 1020.
        int end = 20 + (int) ByteBuffer.wrap(bytes, 12, 8).getLong();
        // The JSON holds an "Attribute" array of Key/Value objects; entries 1, 2, 3 and 5 hold the
        // name, date, weather and tire.
        JSONArray attributes = new JSONObject(new String(bytes, end, bytes.length - end, StandardCharsets.US_ASCII)).getJSONArray("Attribute");
        // The shown time is parsed in the runner's default zone and then formatted in UTC, so the
        // expected stored string is right in any time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date shownDate = format.parse("2024-07-20 09:30:15");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("[Morning ride, " + format.format(shownDate) + ", 3, slick]", List.of(attributes.getJSONObject(1).get("Value"),
                attributes.getJSONObject(2).get("Value"), attributes.getJSONObject(3).get("Value"), attributes.getJSONObject(5).get("Value")).toString());

        // back on the list, the row shows the new details
        controller.restart().resume();
        // The restart reloads the list, and the row now shows the edited date and name instead of
        // Sample.
        loaded(list);
        assertEquals(List.of("2024-07-20 Morning ride"), shown(list));
    }

    @Test
    public void editingAnOldDmLogWrapsItWithTheAttributeBlock() throws Exception {
        // An older log: raw bytes starting with "DM" and no header or attribute block.
        byte[] old = ("DM\n" + TestLogs.circuit("CCT", true, 100)).getBytes(StandardCharsets.US_ASCII);
        File log = new File(root, "old.CTRK");
        Files.write(log.toPath(), old);
        Intent edit = new Intent(app, EditDataPropertyActivity.class).putExtra(EditDataPropertyActivity.PARA_FULL_PATH, log.getPath());
        EditDataPropertyActivity screen = Robolectric.buildActivity(EditDataPropertyActivity.class, edit).setup().get();
        // Without stored details, the name field starts with the file name minus its extension.
        assertEquals("old", ((TextView) screen.findViewById(R.id.text_Name)).getText().toString());

        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        byte[] bytes = Files.readAllBytes(log.toPath());
        // After saving, the file gains the "HEAD" header, a length field equal to the old file's
        // size, the old bytes unchanged from offset 20, and the attribute JSON after them.
        assertEquals("HEAD", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(old.length, ByteBuffer.wrap(bytes, 12, 8).getLong());
        assertArrayEquals(old, Arrays.copyOfRange(bytes, 20, 20 + old.length));
        assertTrue(new String(bytes, 20 + old.length, bytes.length - 20 - old.length, StandardCharsets.US_ASCII).contains("{\"Key\":\"Name\",\"Value\":\"old\"}"));
    }

    @Test
    public void editingALogWithAnEmptyAttributeBlockWritesTheBlockAfterTheLog() throws Exception {
        String raw = TestLogs.circuit("CCT", true, 100);
        File log = TestLogs.store(root, "bare.CTRK", raw);
        try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
            // Cuts the file right after the log data, which leaves the header and its length field
            // in place but no attribute bytes.
            file.setLength(20 + raw.length());
        }
        Intent edit = new Intent(app, EditDataPropertyActivity.class).putExtra(EditDataPropertyActivity.PARA_FULL_PATH, log.getPath());
        EditDataPropertyActivity screen = Robolectric.buildActivity(EditDataPropertyActivity.class, edit).setup().get();
        ((EditText) screen.findViewById(R.id.text_Name)).setText("bare");

        screen.getOnBackPressedDispatcher().onBackPressed();
        byte[] bytes = Files.readAllBytes(log.toPath());
        // The length field still covers only the log data, and the new block is written after it.
        assertEquals(raw.length(), ByteBuffer.wrap(bytes, 12, 8).getLong());
        assertEquals(raw, new String(bytes, 20, raw.length(), StandardCharsets.US_ASCII));
        assertTrue(new String(bytes, 20 + raw.length(), bytes.length - 20 - raw.length(), StandardCharsets.US_ASCII).contains("{\"Key\":\"Name\",\"Value\":\"bare\"}"));
    }

    @Test
    public void aSaveOfTheDetailsThatFailsIsReported() throws Exception {
        File log = TestLogs.store(root, "gone.CTRK", TestLogs.circuit("CCT", true, 100), "2024-06-01 12:00:00");
        Intent edit = new Intent(app, EditDataPropertyActivity.class).putExtra(EditDataPropertyActivity.PARA_FULL_PATH, log.getPath());
        EditDataPropertyActivity screen = Robolectric.buildActivity(EditDataPropertyActivity.class, edit).setup().get();
        // the log goes while its details are open
        assertTrue(log.delete());

        // The editor opened while the log still existed; the save on back now fails and is
        // reported as a toast.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(app.getString(R.string.msg_io_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsACopyThroughTheFileProvider() throws Exception {
        DataListViewActivity list = open();
        // File menu item 1 shares the first row, Sample; the copy is made in the background, so
        // the test waits for the started intent.
        fileMenu(list, 0, 0, 1);
        TestSupport.await(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI goes through the app's FileProvider authority instead of pointing at the
        // log itself.
        assertEquals("com.dalratix.jp.dataviewer.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Sample.CTRK"));
        // The part of the URI path after "/share/" names the copy inside the external cache
        // directory.
        File copy = new File(app.getExternalCacheDir(), uri.getPath().substring("/share/".length()));
        // A separate file with the same bytes as the log.
        assertNotEquals(sample, copy);
        assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void deleteRemovesTheFileItsRowAndItsDatabaseRows() throws Exception {
        String path = sample.getPath();
        // Stored under the same date as Sample, so both share one section, with other.CTRK first.
        File other = TestLogs.store(root, "other.CTRK", TestLogs.circuit("CCT", true, 100), "2024-05-12 11:00:00");
        // Gives the sample rows in the favourite, history and lap-history tables, so the delete
        // can be checked to remove them.
        MasterDBAdapter.getInstance(app).addFavorite(path, 1);
        HistoryDBAdapter.getInstance(app).addFileHistory(path);
        SelectedLapDBAdapter.getInstance(app).addLapHistory(path, 1);
        DataListViewActivity list = open();
        assertEquals(List.of("2024-05-12 other.CTRK Sample"), shown(list));

        // Row 1 of section 0 is Sample; item 3 asks for confirmation before deleting.
        fileMenu(list, 0, 1, 3);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(sample.exists());
        assertTrue(other.exists());
        // Only the deleted row goes; the other log and its section stay.
        assertEquals(List.of("2024-05-12 other.CTRK"), shown(list));
        assertFalse(MasterDBAdapter.getInstance(app).isFavorite(path));
        assertTrue(HistoryDBAdapter.getInstance(app).getFileHistory().isEmpty());
        assertTrue(SelectedLapDBAdapter.getInstance(app).getLapHistory().isEmpty());

        // the last log of a date takes its section with it
        fileMenu(list, 0, 0, 3);
        // Deleting the remaining log of that date empties the section, so the list shows nothing.
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(other.exists());
        assertEquals(List.of(), shown(list));
    }

    @Test
    public void driveShareIsOfferedAndReachesTheAccountChooser() throws Exception {
        DataListViewActivity list = open();
        AlertDialog menu = longPress(list, 0, 0);
        // The menu entries are read from the dialog's list so that the drive entry is found by its
        // text rather than by a fixed position.
        ListView items = menu.getListView();
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            offered.add(items.getItemAtPosition(i));
        }
        int drive = offered.indexOf(app.getString(R.string.menu_drive_share));
        assertTrue(offered.toString(), drive >= 0);

        shadowOf(menu).clickOnItem(drive);
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        // The account chooser is limited to the com.google account type.
        assertArrayEquals(new String[]{"com.google"}, chooser.getStringArrayExtra("allowableAccountTypes"));
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.getAction());

        // with an account picked, the log is encrypted and sent to Drive; here the sign-in host is
        // missing, so the Drive call fails with an auth error and the app asks for an account again
        shadowOf(AccountManager.get(app)).addAccount(new Account("rider@example.com", "com.google"));
        // Adds the account to the shadow AccountManager, then answers the chooser with its name,
        // as the system would.
        shadowOf(list).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "rider@example.com"));
        shadowOf(Looper.getMainLooper()).idle();
        // A dialog titled with the log's file name appears once the account is chosen.
        assertEquals(sample.getName(), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        // The Drive call runs in the background, so the test waits until it has started the
        // chooser again.
        TestSupport.await(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.msg_drive_error_communication), ShadowToast.getTextOfLatestToast());
        assertEquals(chooser.getAction(), shadowOf(list).getNextStartedActivity().getAction());
    }

    /** The system picker's documents provider: it serves the picked files and deletes them when asked. */
    public static class PickedDocuments extends ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Static so that the provider instance Robolectric creates and the test share the folder
         * set in setUp.
         */
        static File dir;

        static void setUp(Application app) {
            // The picked files sit in a Download folder inside the app cache; call this before
            // storing files there.
            dir = new File(app.getCacheDir(), "Download");
            Robolectric.setupContentProvider(PickedDocuments.class, AUTHORITY);
        }

        /**
         * Document id "primary:Download/" plus the file name, the form file() below turns back
         * into a file.
         */
        static Uri uri(File file) {
            return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:Download/" + file.getName());
        }

        /**
         * The decoded URI path ends with the document id, so its last segment is the file name;
         * for example "primary:Download/lap.CTRK" gives lap.CTRK in dir.
         */
        private static File file(Uri uri) {
            return new File(dir, new File(uri.getPath()).getName());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens read-only whatever mode is asked for; the import only reads the picked files.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            assertEquals("android:deleteDocument", method);
            assertTrue(file(extras.getParcelable(DocumentsContract.EXTRA_URI)).delete());
            return null;
        }

        /**
         * The import does not use the remaining operations, so they return empty answers.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The import menu item, its notice, and the system picker answering with the picked files. */
    private static void importPicked(Activity list, File... picked) {
        // The import item shows a notice first; confirming it starts the system picker.
        menu(list, DataListViewActivity.MENU_IMPORT_SHARE_FILE);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        Intent pick = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker must allow several files, since the result below carries them as clip items.
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // picked[0] is read unchecked, so at least one file must be passed; the rest go in as
        // further clip items.
        ClipData clip = ClipData.newRawUri(null, PickedDocuments.uri(picked[0]));
        for (int i = 1; i < picked.length; i++) {
            clip.addItem(new ClipData.Item(PickedDocuments.uri(picked[i])));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // Delivers the picker result as the system would, which starts the import.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, result);
    }

    @Test
    public void importCopiesAndDecryptsPickedFilesIntoTheShareFolder() throws Exception {
        PickedDocuments.setUp(app);
        // A plain circuit log that should be copied into the Share folder unchanged.
        File circuit = TestLogs.store(PickedDocuments.dir, "lap.CTRK", TestLogs.circuit("CCT", true, 100), "2024-06-01 12:00:00");
        byte[] circuitBytes = Files.readAllBytes(circuit.toPath());
        // Written outside the picked folder only to get a log's bytes for the encrypted copy and
        // for the final comparison.
        byte[] street = Files.readAllBytes(TestLogs.store(app.getCacheDir(), "road.CSRT", TestLogs.circuit("TRG", true, 100), "2024-06-02 12:00:00").toPath());
        File encrypted = new File(PickedDocuments.dir, "road.CSRZ");
        // GZIPOutputStream wraps the cipher stream, so the bytes are compressed first and then
        // encrypted with CipherFileIo's setup; the import must undo both and save road.CSRT with
        // the original bytes.
        try (OutputStream out = new GZIPOutputStream(new CipherOutputStream(new FileOutputStream(encrypted), CipherFileIo.setupEncrypt(Cipher.ENCRYPT_MODE)))) {
            out.write(street);
        }
        DataListViewActivity list = open();
        importPicked(list, circuit, encrypted);
        // Import runs in the background; the Share folder appearing as the first section marks it
        // done.
        TestSupport.await(() -> shown(list).get(0).equals(" Share"));
        File share = new File(root, "Share");
        assertArrayEquals(circuitBytes, Files.readAllBytes(new File(share, "lap.CTRK").toPath()));
        assertArrayEquals(street, Files.readAllBytes(new File(share, "road.CSRT").toPath()));
        // After copying, both picked files are deleted through the provider's deleteDocument.
        assertFalse(circuit.exists() || encrypted.exists());
        tap(list, 0, 0);
        loaded(list);
        // Inside Share, the imported logs are listed newest date first.
        assertEquals(List.of("2024-06-02 road.CSRT", "2024-06-01 lap.CTRK"), shown(list));
    }

    @Test
    public void importReportsPickedFilesThatAreNoLogsAndImportsTheRest() throws Exception {
        PickedDocuments.setUp(app);
        File circuit = TestLogs.store(PickedDocuments.dir, "lap.CTRK", TestLogs.circuit("CCT", true, 100), "2024-06-01 12:00:00");
        // A one-byte text file that is no log.
        File notes = Files.write(new File(PickedDocuments.dir, "notes.txt").toPath(), new byte[]{'x'}).toFile();
        DataListViewActivity list = open();
        importPicked(list, notes, circuit);
        // Waits for the showing failure dialog with the import-failed title, since it comes from
        // the background import.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && app.getString(R.string.msg_import_failed_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The file that failed is left in the picked folder.
        assertTrue(notes.exists());
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        TestSupport.await(() -> shown(list).get(0).equals(" Share"));
        // After the failure is confirmed, the valid log is still imported.
        assertTrue(new File(root, "Share/lap.CTRK").isFile());
    }

    @Test
    public void folderPickerListsFoldersAddsOneAndReturnsTheChosenFolder() throws Exception {
        new File(root, "races").mkdirs();
        // The "folder" extra opens the list as a folder picker.
        Intent picker = new Intent(app, DataListViewActivity.class).putExtra("folder", "folder");
        DataListViewActivity list = open(picker);
        // Only folders show in picker mode; the sample log present at root is left out.
        assertEquals(List.of(" races"), shown(list));
        tap(list, 0, 0);
        loaded(list);
        // Toolbar id 1 adds a folder inside the current one; the entered name makes races/2024,
        // and the picker finishes returning its path.
        menu(list, 1); // add folder
        TestSupport.enter("2024");
        File added = new File(root, "races/2024");
        assertTrue(added.isDirectory());
        assertTrue(list.isFinishing());
        assertEquals(added.getPath(), shadowOf(list).getResultIntent().getStringExtra("folder"));

        list = open(picker);
        // Toolbar id 4 returns the folder being shown, here root, with RESULT_OK.
        menu(list, 4); // done
        assertEquals(root.getPath(), shadowOf(list).getResultIntent().getStringExtra("folder"));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void homeStartsTheSettingAppOrItsStorePage() throws Exception {
        DataListViewActivity list = open();
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        View home = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's ImageButton child is the home button; if there were several, the last
            // one is kept.
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                home = toolbar.getChildAt(i);
            }
        }
        home.performClick();
        // Without the companion tool installed, a dialog offers its store page, and confirming
        // opens that page with ACTION_VIEW.
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dalratix.yrcsettingtool", store.getDataString());

        // Once TestSupport.installCompanion has registered the tool's component, the same click
        // launches it directly.
        android.content.ComponentName tool = TestSupport.installCompanion(12);
        home.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(list).getNextStartedActivity();
        assertEquals(tool, launch.getComponent());
        // The tool is started through its launcher entry.
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
