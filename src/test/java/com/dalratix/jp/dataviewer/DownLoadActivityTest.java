package com.dalratix.jp.dataviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.jni.JNISupport;
import com.dalratix.jp.dataviewer.model.FileListData;
import com.dalratix.jp.dataviewer.model.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import logger.LoggerStandIn;

/** The download screen against the logger stand-in, which holds three raw logs. */
@RunWith(RobolectricTestRunner.class)
public class DownLoadActivityTest {

    /**
     * Expected rows, newest first. Name and shown time are the UTC modification time set in setUp,
     * moved to Tokyo at UTC+9: 10:00:00Z on 2024-05-01 reads 19:00:00, and 11:30:00Z reads
     * 20:30:00. The logger's .CCT and .TRG appear as .CTRK and .CSRT.
     */
    private static final String CIRCUIT_ROW = "20240501_190000.CTRK 2024-05-01 19:00:00 2.1KB";
    private static final String STREET_ROW = "20240502_203000.CSRT 2024-05-02 20:30:00 1.2KB";
    private static final String NEWEST_ROW = "20240603_171500.CTRK 2024-06-03 17:15:00 3.0KB";

    /**
     * Robolectric's application for this test, cast so the tests reach the stored user data and
     * settings.
     */
    private final AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
    /**
     * The zone in force before setUp changes it, kept for tearDown; the default zone belongs to
     * the whole JVM, so later tests would otherwise run in Tokyo time.
     */
    private final TimeZone zone = TimeZone.getDefault();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LoggerStandIn logger;
    /**
     * The raw logs on the logger side, kept to check whether a download or delete removed them and
     * to sum the used space.
     */
    private File circuit;
    private File street;
    private File newest;

    @Before
    public void setUp() throws Exception {
        // Clears app-wide singletons first, so the user and settings added below do not pile onto
        // those of an earlier test.
        TestSupport.resetSingletons();
        // the logger's times are UTC; the screen shows them in the phone's zone
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Android hands the connected network's SSID only to apps holding location permission, and
        // the screen compares that SSID with the user's.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The registered user. The screen shows SSID:Pit and the name Rider, and Pit must match
        // the network joined next; otherwise the screen sends the user to the user settings.
        app.getUserData().add(new UserData("Pit", "Rider", "", ""));
        TestSupport.connectWifi("Pit");
        // Three logs, each alone in its own day folder. The delete test relies on that when it
        // expects an emptied folder to vanish with its log.
        circuit = log("202405/01/AB123456.CCT", "2024-05-01T10:00:00Z", TestLogs.circuit("CCT", true, 1000, 1100));
        street = log("202405/02/CD234567.TRG", "2024-05-02T11:30:00Z", TestLogs.circuit("TRG", true, 900));
        newest = log("202406/03/EF345678.CCT", "2024-06-03T08:15:00Z", TestLogs.circuit("CCT", true, 1000, 1000, 1000));
        logger = TestSupport.startLogger(folder.getRoot());
    }

    @After
    public void tearDown() {
        logger.stop();
        // Puts back the zone saved before setUp; the default is shared by every later test in this
        // JVM.
        TimeZone.setDefault(zone);
    }

    private File log(String path, String modified, String raw) throws Exception {
        String top = ReflectionHelpers.getStaticField(DownLoadActivity.class, "INIT_LOGGER");
        File file = new File(folder.getRoot(), top.substring("/logs/".length()) + "/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), raw);
        file.setLastModified(Instant.parse(modified).toEpochMilli());
        return file;
    }

    /** The download screen once it lists the logger's logs. */
    private DownLoadActivity open() throws InterruptedException {
        // setup() runs create, start and resume; the rows come from a background fetch, so the
        // helper waits until all three logs are listed.
        DownLoadActivity screen = Robolectric.buildActivity(DownLoadActivity.class).setup().get();
        TestSupport.await(() -> rows(screen).size() == 3);
        return screen;
    }

    /** Each row as the user reads it: saved name, local time and size, and the state when there is one. */
    private static List<String> rows(DownLoadActivity screen) {
        // Each row view is made fresh from the adapter rather than read from the laid-out list, so
        // rows off screen are read too.
        ListView list = screen.findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The state is the progress text and the cancel text joined, trimmed and stripped of
            // U+3000 spaces. A plain row adds nothing, and a retried log ends in, for example,
            // Redownload[1].
            String state = (text(row, R.id.file_advance) + " " + text(row, R.id.cancel)).trim().replace("\u3000", "");
            rows.add(text(row, R.id.file_name) + " " + text(row, R.id.file_stamp) + (state.isEmpty() ? "" : " " + state));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window, for views outside the list such as the footer and the storage
     * line.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Each item click toggles a row's tick, so after select all a click on row 2 unticks the
     * oldest log.
     */
    private static void tick(DownLoadActivity screen, int... rows) {
        for (int row : rows) {
            shadowOf((ListView) screen.findViewById(R.id.listview)).performItemClick(row);
        }
    }

    @Test
    public void theListsDownloadMenuShowsTheLoggersLogsNewestFirstInLocalTimeWithSizesAndTheStorageSpace() throws Exception {
        DataListViewActivity logList = Robolectric.buildActivity(DataListViewActivity.class).setup().get();
        shadowOf(logList).clickMenuItem(BaseActivity.MENU_ID_DOWNLOAD);
        // The screen is built from the intent the log list's menu started, so it runs with
        // whatever extras that menu sends.
        DownLoadActivity screen = Robolectric.buildActivity(DownLoadActivity.class, TestSupport.started(DownLoadActivity.class.getName())).setup().get();

        TestSupport.await(() -> rows(screen).size() == 3);
        assertEquals(List.of(NEWEST_ROW, STREET_ROW, CIRCUIT_ROW), rows(screen));
        assertEquals("SSID:Pit", text(screen, R.id.ssid));
        assertEquals("Rider", text(screen, R.id.name));
        // Used space is the three raw sizes summed and printed in thousands of bytes with two
        // decimals; 6,100 bytes would read 6.10KB used.
        long used = circuit.length() + street.length() + newest.length();
        assertEquals(String.format(" %.2fKB used", used / 1000f), text(screen, R.id.used));
        // Free space depends on the machine, so only its shape is checked: digits, two decimals,
        // then B with an optional G, M or K.
        assertTrue(text(screen, R.id.free), text(screen, R.id.free).matches(" \\d+\\.\\d\\d[GMK]?B free"));
        assertTrue(screen.findViewById(R.id.download_fab).isShown());
    }

    @Test
    public void aFolderOfMoreThanAPageListsWholeAndLogsOfAClockNeverSetTakeTheirTimeFromTheirName() throws Exception {
        // a page holds 100 entries; hex hour 0C and hex seconds into the hour: the last is 12:50:00 UTC
        for (int i = 0; i <= 100; i++) {
            // One log more than a page holds: 101 names built from three hex digits of i × 30
            // seconds, so i = 100 gives 3000 = BB8, 50 minutes past the hour. Every modification
            // time is 2000-01-01T00:00:00Z, so the 12:50 shown below can come only from the name.
            log(String.format("200001/01/LOG0C%03X.TRG", i * 30), "2000-01-01T00:00:00Z", TestLogs.circuit("TRG", false, 900));
        }
        DownLoadActivity screen = Robolectric.buildActivity(DownLoadActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        // 104 is the 101 logs from 2000 plus the three from setUp; the count only gets there if
        // the second page is fetched as well.
        TestSupport.await(() -> list.getAdapter().getCount() == 104);
        List<String> rows = rows(screen);
        assertEquals(List.of(NEWEST_ROW, STREET_ROW, CIRCUIT_ROW), rows.subList(0, 3));
        // The newest log from 2000, 12:50:00 UTC by its name, shows as 21:50:00 Tokyo time after
        // the 2024 logs. Its size depends on TestLogs, so only the start is compared.
        assertTrue(rows.get(3), rows.get(3).startsWith("20000101_215000.CSRT 2000-01-01 21:50:00 "));
    }

    @Test
    public void twoLogsDownloadIntoTheChosenFolderWithHeaderAndAttributesLeaveTheLoggerAndOpenFromTheLogList() throws Exception {
        DownLoadActivity screen = open();
        byte[] streetLog = Files.readAllBytes(street.toPath());
        // Select all ticks the three rows. The click on row 2 then unticks the circuit log,
        // leaving the newest and street logs to download.
        shadowOf(screen).clickMenuItem(0); // select all
        tick(screen, 2);
        screen.findViewById(R.id.download_fab).performClick();
        // The download button first asks for a target folder. The dialog's view holds the path
        // text as its first child, starting at /, and a Select button as its second.
        ViewGroup field = (ViewGroup) shadowOf(TestSupport.dialog()).getView();
        assertEquals("/", ((TextView) field.getChildAt(0)).getText().toString());
        field.getChildAt(1).performClick(); // Select: the log list picks the folder
        // Select starts the log list for a result. The test builds that picker itself, makes
        // folder Race1 in it and hands the picker's result back to the screen.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        DataListViewActivity picker = Robolectric.buildActivity(DataListViewActivity.class, request).setup().get();
        shadowOf(picker).clickMenuItem(1); // new folder
        TestSupport.enter("Race1");
        shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("/Race1", ((TextView) ((ViewGroup) shadowOf(TestSupport.dialog()).getView()).getChildAt(0)).getText().toString());
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);

        // The screen finishes on its own once every ticked log is saved.
        TestSupport.await(screen::isFinishing);
        assertEquals("2 / 2 downloaded", text(screen, R.id.footer_text));
        // Saved files go into the chosen folder under JNISupport's default directory, each under
        // its listed name.
        File race = new File(JNISupport.getDefaultDirectoryPath(), "Race1");
        assertEquals(List.of("20240502_203000.CSRT", "20240603_171500.CTRK"), Arrays.asList(race.list()).stream().sorted().toList());
        // The saved layout is the ASCII bytes HEAD, a long 0, a long holding the raw length, and
        // the raw log byte for byte. UTF-8 attribute entries follow. DataInputStream reads the
        // longs big-endian.
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(race, "20240502_203000.CSRT")))) {
            assertEquals("HEAD", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
            assertEquals(0, in.readLong());
            assertEquals(streetLog.length, in.readLong());
            assertArrayEquals(streetLog, in.readNBytes(streetLog.length));
            String attributes = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(attributes, attributes.contains("{\"Key\":\"SSID\",\"Value\":\"Pit\"}"));
            // The Date attribute keeps the UTC time 11:30:00, not the Tokyo time 20:30 shown in
            // the list.
            assertTrue(attributes, attributes.contains("{\"Key\":\"Date\",\"Value\":\"2024-05-02 11:30:00\"}"));
            assertTrue(attributes, attributes.contains("{\"Key\":\"User\",\"Value\":\"Rider\"}"));
        }
        // "delete data after downloading" is on by default
        assertFalse(street.exists());
        // Both downloaded logs left the logger; the circuit log, unticked, stayed.
        assertFalse(newest.exists());
        assertTrue(circuit.exists());

        // A fresh log list shows Race1. The street log opens the graph screen and the circuit log
        // opens CompareActivity.
        DataListViewActivity logList = Robolectric.buildActivity(DataListViewActivity.class).setup().get();
        tap(logList, "Race1");
        tap(logList, "20240502_203000");
        // -1 is the fallback for a missing extra, so 0 means the graph screen was handed
        // recoveryresult 0.
        assertEquals(0, TestSupport.started(MainActivity.class.getName()).getIntExtra("recoveryresult", -1));
        tap(logList, "20240603_171500");
        TestSupport.started(CompareActivity.class.getName());
    }

    /** Taps the entry of the log list that has the name, once the list shows it. */
    private static void tap(DataListViewActivity logList, String name) throws InterruptedException {
        // Searches each section's grid for the entry whose FileListData carries the name. The
        // one-element arrays carry the grid and position out of the lambda, which may only read
        // effectively final locals.
        ListView sections = logList.findViewById(R.id.fileListView);
        GridView[] grid = new GridView[1];
        int[] at = new int[1];
        TestSupport.await(() -> {
            for (int section = 0; section < sections.getChildCount(); section++) {
                grid[0] = sections.getChildAt(section).findViewById(R.id.section_gridview);
                // The lambda returns before at[0] is incremented, so at[0] still holds the match's
                // position after the wait.
                for (at[0] = 0; at[0] < grid[0].getChildCount(); at[0]++) {
                    if (name.equals(((FileListData) grid[0].getItemAtPosition(at[0])).getFileName())) {
                        return true;
                    }
                }
            }
            return false;
        });
        // Clicks the found child at its position, passing the position as the id too.
        grid[0].performItemClick(grid[0].getChildAt(at[0]), at[0], at[0]);
    }

    @Test
    public void deletingOnTheLoggerRemovesTheTickedLogThenItsEmptiedFolderAndTheLastOneLeavesNoData() throws Exception {
        DownLoadActivity screen = open();
        // Row 1 is the street log; menu item 2 deletes the ticked logs once the confirm dialog
        // gets OK.
        tick(screen, 1);
        shadowOf(screen).clickMenuItem(2);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);

        // Waits for the refreshed two-row list and for the day folder 202405/02, emptied by the
        // delete, to be gone as well.
        TestSupport.await(() -> rows(screen).size() == 2 && !street.getParentFile().exists());
        assertFalse(street.exists());
        assertEquals(List.of(NEWEST_ROW, CIRCUIT_ROW), rows(screen));

        // Selecting all and deleting the last two leaves nothing. The screen then shows
        // msg_logger_nodata, and that dialog's OK finishes the screen.
        shadowOf(screen).clickMenuItem(0);
        shadowOf(screen).clickMenuItem(2);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        TestSupport.await(() -> !circuit.getParentFile().exists() && !newest.getParentFile().exists()
                && app.getString(R.string.msg_logger_nodata).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDeleteThatEndsAfterTheScreenWasLeftFetchesTheListAgainInTheBackground() throws Exception {
        // The controller is kept so the screen can be paused and stopped while its deletes are
        // still running.
        ActivityController<DownLoadActivity> controller = Robolectric.buildActivity(DownLoadActivity.class).setup();
        DownLoadActivity screen = controller.get();
        TestSupport.await(() -> rows(screen).size() == 3);
        // Rows 0 and 1, the newest and street logs, are deleted, so only the circuit log should
        // remain once the background work ends.
        tick(screen, 0, 1);
        shadowOf(screen).clickMenuItem(2);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        // left at once: the deletes, one after the other, and the list fetch after them end in the background
        controller.pause().stop().saveInstanceState(new Bundle());

        // The rows come from the stopped screen's adapter, so this passes only if the refetch
        // reached the screen after it was left.
        TestSupport.await(() -> rows(screen).size() == 1);
        assertEquals(List.of(CIRCUIT_ROW), rows(screen));
    }

    @Test
    public void aLogExcludedWhileAnotherRetriesStaysOnTheLoggerAndTheDownloadedOneTooWhenDeletingIsOff() throws Exception {
        // setFileDelete(1) turns deleting after download off, as the test's name relies on; the
        // first download test shows the default deletes.
        app.getSettingData().setFileDelete(1);
        DownLoadActivity screen = open();
        // The newest and street logs are ticked, and row 0, the newest, downloads first.
        tick(screen, 0, 1);
        logger.stop(); // the first download retries every 3 s until the logger answers again
        screen.findViewById(R.id.download_fab).performClick();
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        // Row 0 reports its first retry while row 1 still waits its turn.
        TestSupport.await(() -> rows(screen).get(0).endsWith("Redownload[1]"));
        assertEquals(STREET_ROW + " Waiting", rows(screen).get(1));

        tick(screen, 1);
        // With a waiting row ticked, menu item 2 reads cancel instead of delete. Confirming it
        // marks row 1 Waiting Cancel, so that log is dropped before it starts.
        assertEquals(app.getString(R.string.menu_cancel), shadowOf(screen).getOptionsMenu().findItem(2).getTitle().toString());
        shadowOf(screen).clickMenuItem(2);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(STREET_ROW + " Waiting Cancel", rows(screen).get(1));
        logger = TestSupport.startLogger(folder.getRoot());

        TestSupport.await(screen::isFinishing);
        assertEquals("1 / 1 downloaded", text(screen, R.id.footer_text));
        // Only the newest log reached the phone's log folder. With deleting off, both ticked logs
        // stay on the logger.
        assertEquals(List.of("20240603_171500.CTRK"), Arrays.asList(new File(app.getSdFolder()).list()));
        assertTrue(street.exists());
        assertTrue(newest.exists());
    }

    @Test
    public void aLogCancelledWhileItRetriesStopsAndStaysOnTheLoggerWithNothingSaved() throws Exception {
        DownLoadActivity screen = open();
        tick(screen, 0);
        logger.stop();
        screen.findViewById(R.id.download_fab).performClick();
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        TestSupport.await(() -> rows(screen).get(0).endsWith("Redownload[1]"));

        shadowOf(screen).clickMenuItem(0); // select all: the log being downloaded
        // Cancelling the log mid-retry stops it. The screen finishes with the log still on the
        // logger and nothing in the phone's folder.
        shadowOf(screen).clickMenuItem(2);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        logger = TestSupport.startLogger(folder.getRoot());

        TestSupport.await(screen::isFinishing);
        assertTrue(newest.exists());
        assertEquals(0, new File(app.getSdFolder()).list().length);
    }

    @Test
    public void aLogGoneFromTheLoggerFailsWithItsStatusAndKeepsTheScreenOpenAfterTheNextOneDownloads() throws Exception {
        DownLoadActivity screen = open();
        tick(screen, 0, 1);
        assertTrue(newest.delete()); // gone from the logger since it was listed
        screen.findViewById(R.id.download_fab).performClick();
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);

        // The deleted log fails and the street log downloads; the footer counts both as handled, 2
        // / 2 downloaded, 1 failed.
        TestSupport.await(() -> text(screen, R.id.footer_text).equals("2 / 2 downloaded, 1 failed"));
        // Two seconds of main-looper time pass. With a failure in the batch the screen stays open,
        // unlike the all-success runs above, which finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(screen.isFinishing());
        assertEquals(List.of(NEWEST_ROW + " Not Found", STREET_ROW + " Done"), rows(screen));
        // The refetch button stays visible so the user can list the logger again.
        assertTrue(screen.findViewById(R.id.reacquisition_fab).isShown());
    }

    @Test
    public void theWifiMustBeOnAndARegisteredUsersElseTheUserSettingsOpen() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, the footer says so and the screen stays open.
        wifi.setWifiEnabled(false);
        DownLoadActivity off = Robolectric.buildActivity(DownLoadActivity.class).setup().get();
        assertEquals(app.getString(R.string.msg_not_connection_wifi), text(off, R.id.footer_text));
        assertFalse(off.isFinishing());

        wifi.setWifiEnabled(true);
        // Joined to Cafe while the user is registered for Pit: the screen finishes, opens the user
        // settings and toasts the SSID mismatch.
        TestSupport.connectWifi("Cafe");
        DownLoadActivity other = Robolectric.buildActivity(DownLoadActivity.class).setup().get();
        assertTrue(other.isFinishing());
        TestSupport.started(UserSettingActivity.class.getName());
        assertEquals(app.getString(R.string.msg_ssid_disagreement), ShadowToast.getTextOfLatestToast());

        // With no user at all, the user settings open prefilled: the extra DATA holds a UserData
        // whose SSID is the connected Cafe.
        app.getUserData().clear();
        DownLoadActivity none = Robolectric.buildActivity(DownLoadActivity.class).setup().get();
        assertTrue(none.isFinishing());
        UserData prefilled = (UserData) TestSupport.started(UserSettingActivity.class.getName()).getSerializableExtra("DATA");
        assertEquals("Cafe", prefilled.getSsid());
        assertEquals(app.getString(R.string.msg_no_user_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefetchWithoutAnAnswerOrWithoutTheLogFolderSaysWhyInTheFooter() throws Exception {
        DownLoadActivity screen = open();
        logger.stop();
        screen.findViewById(R.id.reacquisition_fab).performClick();
        TestSupport.await(() -> text(screen, R.id.footer_text).equals(app.getString(R.string.msg_http_error_communication)));
        assertEquals(0, rows(screen).size());
        assertEquals(" 0.00B used", text(screen, R.id.used));

        logger = TestSupport.startLogger(folder.newFolder());
        screen.findViewById(R.id.reacquisition_fab).performClick();
        TestSupport.await(() -> text(screen, R.id.footer_text).equals(app.getString(R.string.msg_http_error_not_found)));
        // The refetch button stays visible so the user can try again.
        assertTrue(screen.findViewById(R.id.reacquisition_fab).isShown());
        // the clients of the requests, those that failed too, are closed with their threads
        TestSupport.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Hashed wheel timer")));
    }

    @Test
    public void offTheLoggersWifiTheDownloadMenuAsksFirstAndOkOpensTheScreenAnyway() throws Exception {
        // Cafe differs from the user's Pit, so the log list's download menu asks first; OK still
        // starts DownLoadActivity.
        TestSupport.connectWifi("Cafe");
        DataListViewActivity logList = Robolectric.buildActivity(DataListViewActivity.class).setup().get();
        shadowOf(logList).clickMenuItem(BaseActivity.MENU_ID_DOWNLOAD);
        AlertDialog prompt = TestSupport.dialog();
        assertEquals(app.getString(R.string.msg_confirm_network_connection), shadowOf(prompt).getMessage().toString());

        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        TestSupport.started(DownLoadActivity.class.getName());
    }
}
