/*
 * Tests the lap screen, CompareActivity, and the compare graph screen it opens. They run under
 * Robolectric on a landscape tablet configuration unless a test sets another. TestLogs writes the
 * logs into the app's log directory. open() builds the lap screen on one log as the log list
 * would, destroying any lap screen already open. selectLap, category, runAction and compare tap
 * through the screens, and each ends with TestSupport.settle before anything is checked. compare()
 * stops the lap screen and builds the graph screen from the intent it started, keeping both
 * controllers, so a test can go back with restart and resume. The asserts read the app's
 * singletons, such as SelectedLapDBAdapter, SensorsRecordIF and XYDataManager, to see what the
 * screens computed.
 */
package com.dalratix.jp.dataviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.db.MasterDBAdapter;
import com.dalratix.jp.dataviewer.db.SelectedLapDBAdapter;
import com.dalratix.jp.dataviewer.jni.JNISupport;
import com.dalratix.jp.dataviewer.util.GraphSeekBar;
import com.google.android.gms.maps.MapFragment;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.util.CompareGraphDispInfo;
import org.achartengine.util.XYDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** The lap screen: the lap lists of a log, the selection of laps and the graph actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class CompareActivityTest {

    /** A start/finish line across the top edge of TestLogs' square, 111 m from TestLogs.LINE. */
    static final String TOP_LINE = "35.0005,139.0005,35.0015,139.0005";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The lap screen now open; open() destroys it before building the next, so at most one lap
     * screen is alive at a time.
     */
    private ActivityController<CompareActivity> controller;
    private Activity screen;
    /**
     * Set by compare(). Tests later stop it to go back to the lap screen, or restart it after the
     * settings screen.
     */
    private ActivityController<CompareGraphActivity> graphController;
    private Activity graph;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // Both location permissions are granted before any screen starts, so the screens'
        // permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Lets work still running at the end of a test finish before the next test's setUp.
        TestSupport.settle();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port")
    public void lapListShowsTimesRanksFavouritesAndTheFileHistory() throws Exception {
        File own = TestLogs.store(new File(JNISupport.getDefaultDirectoryPath()), "Own.CTRK",
                TestLogs.circuit("CCT", true, 3000, 2000));
        // the graph screen made lap 2 of the own log a favourite
        MasterDBAdapter.getInstance(app).addFavorite(own.getPath(), 1);
        // Own.CTRK is opened first, so later the sample is the first row of category 0 and
        // Own.CTRK leads the other categories.
        open(own);
        open(TestLogs.sample());

        View file = fileRow(0);
        assertEquals("Sample", text(file, R.id.textViewFileName));
        // Ranks follow the lap times: 30.720 is the fastest and gets icon_lap_1, 31.756 gets
        // icon_lap_2, and 31.983 is the slowest and gets icon_lap_3.
        String[] times = {"00:00:31.756", "00:00:30.720", "00:00:31.983"};
        int[] ranks = {R.drawable.icon_lap_2, R.drawable.icon_lap_1, R.drawable.icon_lap_3};
        // on a phone too every lap shows, each on one line
        ListView laps = file.findViewById(R.id.listViewLaps);
        // getChildCount counts only the rows that were laid out, so 3 on this 320x470 portrait
        // screen means no lap row was cut off.
        assertEquals(3, laps.getChildCount());
        for (int lap = 0; lap < 3; lap++) {
            View row = laps.getChildAt(lap);
            assertEquals(times[lap], text(row, R.id.textViewLapTime));
            ImageView rank = row.findViewById(R.id.imageViewLapRank);
            assertEquals(ranks[lap], shadowOf(rank.getDrawable()).getCreatedFromResId());
        }

        category(1);
        file = fileRow(0);
        assertEquals("Own.CTRK", text(file, R.id.textViewFileName));
        laps = file.findViewById(R.id.listViewLaps);
        assertEquals(View.INVISIBLE, laps.getChildAt(0).findViewById(R.id.imageViewFavoriteMark).getVisibility());
        // addFavorite stored index 1, so only the second lap row shows the mark.
        assertEquals(View.VISIBLE, laps.getChildAt(1).findViewById(R.id.imageViewFavoriteMark).getVisibility());

        category(2);
        assertEquals("Own.CTRK", text(fileRow(0), R.id.textViewFileName));
        // Category 2 holds a single row, Own.CTRK.
        assertEquals(1, files().getAdapter().getCount());
    }

    @Test
    public void sampleLapsAreSelectedAtMostTwoRemovedViewedAndCompared() throws Exception {
        File sample = TestLogs.sample();
        open(sample);
        // Action 10 opens the viewer on one lap and action 5 compares two, as runAction shows
        // later. With no lap selected action 10 is disabled; with one it is shown, and with two it
        // is hidden and action 5 is shown instead.
        assertFalse(action(10).isEnabled());
        selectLap(0, 0);
        assertTrue(action(10).isVisible() && action(10).isEnabled());
        selectLap(0, 2);
        // Laps 0 and 2 are already chosen, so this third tap is refused: two rows remain, and row
        // 1 still shows lap "3".
        selectLap(0, 1);
        // two laps of one file share their line: both checked, no master to choose
        assertEquals(2, selected().getChildCount());
        assertEquals(2, SelectedLapDBAdapter.getInstance(app).getLapHistory().size());
        assertEquals("3", text(selected().getChildAt(1), R.id.textViewLapNumber));
        assertEquals("00:00:31.983", text(selected().getChildAt(1), R.id.textViewLapTime));
        assertEquals(View.INVISIBLE, selected().getChildAt(0).findViewById(R.id.radioButton).getVisibility());
        assertFalse(action(10).isVisible());
        assertTrue(action(5).isVisible() && action(5).isEnabled());

        // the remove button of lap 1
        selected().getChildAt(0).findViewById(R.id.imageButtonRemoveSelectedLap).performClick();
        TestSupport.settle();
        // After lap 1's row is removed, lap "3" moves up to row 0 and the saved history drops to
        // one entry.
        assertEquals("3", text(selected().getChildAt(0), R.id.textViewLapNumber));
        assertEquals(1, SelectedLapDBAdapter.getInstance(app).getLapHistory().size());

        Intent viewer = runAction(10);
        assertEquals(MainActivity.class.getName(), viewer.getComponent().getClassName());
        // selected_lap 2 is the zero-based index of lap "3", the only lap left.
        assertEquals(2, viewer.getIntExtra("selected_lap", -1));
        assertEquals(sample.getPath(), viewer.getStringExtra("basefilename"));
    }

    @Test
    public void sampleLapsAreComparedByDistanceWithTheChartMarkerSeekBarAndRewind() throws Exception {
        open(TestLogs.sample());
        selectLap(0, 0);
        selectLap(0, 2);
        compare();
        assertEquals("Sample", text(graph, R.id.textViewMasterFileName));
        assertEquals("Lap 1", text(graph, R.id.textViewMasterLapNumber));
        assertEquals("Lap 3", text(graph, R.id.textViewSlaveLapNumber));
        // the X-axis setting is distance: a record a metre, and no player
        SensorsRecordIF sensors = SensorsRecordIF.getInstance();
        assertEquals(LoggerFile.ParseType.DISTANCE, sensors.getParseType(1));
        // getDispCount takes the slot (0 for the master, 1 for the slave) and the lap index. Lap 1
        // of the sample is slot 0, lap 0; lap 3 is slot 1, lap 2.
        assertEquals(749, sensors.getDispCount(0, 0));
        assertEquals(748, sensors.getDispCount(1, 2));
        assertEquals(View.GONE, graph.findViewById(R.id.imageButtonPlayPause).getVisibility());
        // the map asks Google Play services, which can't run here; the rest works without it
        android.app.Fragment map = graph.getFragmentManager().findFragmentByTag("MAP_FRAGMENT");
        assertTrue(map instanceof MapFragment);
        assertEquals(R.id.compareMapFragment, ((View) map.getView().getParent()).getId());
        assertEquals(View.GONE, graph.findViewById(R.id.background_map_image).getVisibility());

        // once drawn the seek bar spans the longer lap; each band shows slave, master and their difference
        TestSupport.draw(graph.getWindow().getDecorView());
        GraphSeekBar seekBar = graph.findViewById(R.id.compSeekBar);
        // A maximum of 748 gives seek positions 0 to 748, one for each of the master's 749
        // records.
        assertEquals(748, seekBar.getMax());
        List<CompareGraphDispInfo> bands = XYDataManager.getInstance().getCompareGraphDispInfos();
        // Five bands, one for each of the five default channels listed in the settings test.
        assertEquals(5, bands.size());
        assertEquals("Engine RPM (r/min)", bands.get(0).mSensorLongName);
        // At position 0 the RPM band reads master 12414 and slave 11831, and the difference is
        // 12414 − 11831 = 583.
        assertBand(bands.get(0), "12414", "11831", "583");

        // a tap on the chart moves the marker, the record, the values and the seek bar
        GraphicalView chart = (GraphicalView) ((ViewGroup) graph.findViewById(R.id.compareGraphView)).getChildAt(0);
        int[] margins = ((XYChart) chart.getChart()).getRenderer().getMargins();
        // The tap lands three quarters of the way across the plot area, between the two horizontal
        // margins, and halfway down.
        tap(chart, margins[1] + (chart.getWidth() - margins[1] - margins[3]) * 3 / 4f, chart.getHeight() / 2f);
        int position = sensors.getCurrentPosition();
        // With a delta of 2, any position from 73 to 77 passes.
        assertEquals(75, position, 2);
        assertEquals(position, seekBar.getProgress());
        SensorsRecord master = sensors.getRecordData(position, 0, 0);
        SensorsRecord slave = sensors.getRecordData(position, 1, 2);
        // The expected texts are worked out from the raw records: RPM divided by 2.56 and rounded,
        // with the difference taken between the two rounded values.
        assertBand(bands.get(0), String.valueOf(Math.round(master.mRPM / 2.56)), String.valueOf(Math.round(slave.mRPM / 2.56)),
                String.valueOf(Math.round(master.mRPM / 2.56) - Math.round(slave.mRPM / 2.56)));
        assertTrue(graph.findViewById(R.id.imageButtonRewind).isEnabled());

        graph.findViewById(R.id.imageButtonRewind).performClick();
        // Runs the main-looper work the rewind click posted before the position is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sensors.getCurrentPosition());
        assertEquals(0, seekBar.getProgress());
        assertFalse(graph.findViewById(R.id.imageButtonRewind).isEnabled());
    }

    @Test
    public void lapsOfLogsWithDifferentLinesGetAMasterAndAreSplitAndPlayedByTime() throws Exception {
        File dir = new File(JNISupport.getDefaultDirectoryPath());
        File first = TestLogs.store(dir, "First.CTRK", TestLogs.circuit("CCT", true, 3000, 2000, 4000));
        File second = TestLogs.store(dir, "Second.CTRK",
                TestLogs.circuit("CCT", true, 2500, 3500, 1500).replace(TestLogs.LINE, TOP_LINE));
        ((AppApplication) app).getSettingData().setXAxis(1);
        open(first);
        selectLap(0, 1);
        open(second);
        selectLap(0, 0);
        // The two logs have different lines, so the guidance says a master can be chosen.
        assertEquals(app.getString(R.string.lapview_guidance_can_select), text(screen, R.id.textViewGuidance));
        RadioButton[] radios = {selected().getChildAt(0).findViewById(R.id.radioButton),
                selected().getChildAt(1).findViewById(R.id.radioButton)};
        // The first selected row starts as the master, and only one radio button is checked.
        assertTrue(radios[0].isShown() && radios[0].isChecked() && !radios[1].isChecked());
        // a tap on the second row makes its lap the master
        selected().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(radios[0].isChecked());
        assertTrue(radios[1].isChecked());

        compare();
        assertEquals("Second.CTRK", text(graph, R.id.textViewMasterFileName));
        assertEquals("First.CTRK", text(graph, R.id.textViewSlaveFileName));
        // the master's log as it is, the other one cut on the master's line; the X-axis setting is time
        SensorsRecordIF sensors = SensorsRecordIF.getInstance();
        assertEquals(second.getPath(), sensors.getFileName(0));
        // Slot 1 holds the copy cut from First.CTRK, named with JNISupport's split base name.
        assertTrue(sensors.getFileName(1).endsWith(JNISupport.getSplittedFileBaseName()));
        assertEquals(LoggerFile.ParseType.TIMEStAMP, sensors.getParseType(1));
        assertEquals(5, sensors.getDispCount(1, 1));
        // both laps start after the top edge's line
        assertEquals(35.001f, sensors.getRecordData(0, 0, 0).mLat, 0f);
        assertEquals(35.001f, sensors.getRecordData(0, 1, 1).mLat, 0f);

        TestSupport.draw(graph.getWindow().getDecorView());
        View play = graph.findViewById(R.id.imageButtonPlayPause);
        play.performClick();
        // The player advances in real time on its own thread, so the test waits until it has moved
        // at least one record.
        TestSupport.await(() -> sensors.getCurrentPosition() >= 1);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int paused = sensors.getCurrentPosition();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The position stays the same across 300 ms of real time and 300 ms of looper time, so
        // pausing stopped both the thread and its posted updates.
        assertEquals(paused, sensors.getCurrentPosition());
        // played to the end the player stops at the last record
        play.performClick();
        TestSupport.await(() -> !play.isEnabled());
        // The slave lap has 5 records, so the player stops at the last position, 4, and play is
        // disabled.
        assertEquals(4, sensors.getCurrentPosition());
        assertEquals(4, ((GraphSeekBar) graph.findViewById(R.id.compSeekBar)).getProgress());
        graph.findViewById(R.id.imageButtonRewind).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sensors.getCurrentPosition());
        // Rewinding to 0 enables play again.
        assertTrue(play.isEnabled());

        // back on the lap screen the master lap is removed and the other one viewed
        graphController.pause().stop();
        controller.restart().resume();
        // Row 1 holds Second.CTRK's lap, the master chosen earlier, so the viewer gets First.CTRK
        // with lap index 1.
        selected().getChildAt(1).findViewById(R.id.imageButtonRemoveSelectedLap).performClick();
        TestSupport.settle();
        Intent viewer = runAction(10);
        assertEquals(first.getPath(), viewer.getStringExtra("basefilename"));
        assertEquals(1, viewer.getIntExtra("selected_lap", -1));
    }

    @Test
    public void theLineOfTheOnlyLapWithOneIsUsedAndALapThatMissesTheMastersLineIsNotSplit() throws Exception {
        File dir = new File(JNISupport.getDefaultDirectoryPath());
        File lined = TestLogs.store(dir, "Lined.CTRK", TestLogs.circuit("CCT", true, 3000, 2000));
        File unlined = TestLogs.store(dir, "Unlined.CTRK",
                TestLogs.circuit("CCT", true, 3000).replace(TestLogs.LINE, "9999,9999,9999,9999"));
        // the same square and its line 9 km to the east
        File far = TestLogs.store(dir, "Far.CTRK", TestLogs.circuit("CCT", true, 3000, 2000).replace("139.0", "139.1"));
        open(lined);
        selectLap(0, 0);
        open(unlined);
        selectLap(0, 0);
        // Only Lined.CTRK's lap has a usable line, so the guidance says no master can be chosen
        // and the other row's radio button is hidden.
        assertEquals(app.getString(R.string.lapview_guidance_can_not_select), text(screen, R.id.textViewGuidance));
        View otherRadio = selected().getChildAt(1).findViewById(R.id.radioButton);
        assertEquals(View.INVISIBLE, otherRadio.getVisibility());
        selected().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the other row leaves row 0, the lined lap, as the master.
        assertTrue(((RadioButton) selected().getChildAt(0).findViewById(R.id.radioButton)).isChecked());

        selected().getChildAt(1).findViewById(R.id.imageButtonRemoveSelectedLap).performClick();
        TestSupport.settle();
        open(far);
        selectLap(0, 1);
        // Called directly instead of through runAction, which would use up the next started intent
        // that the last assert expects to be null.
        screen.onOptionsItemSelected(action(5));
        TestSupport.settle();
        assertEquals(app.getString(R.string.msg_compare_split_not_intersecting_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void compareGraphSettingsKeepAtMostFiveChannelsAndTheChartShowsThem() throws Exception {
        open(TestLogs.sample());
        selectLap(0, 0);
        selectLap(0, 1);
        compare();
        graph.findViewById(R.id.linearLayoutLapInfo).performLongClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CompareGraphSettingActivity.class.getName(), intent.getComponent().getClassName());
        // The graph screen is stopped before the settings screen is built, as it would be when
        // covered.
        graphController.pause().stop();
        ActivityController<CompareGraphSettingActivity> settings = Robolectric.buildActivity(CompareGraphSettingActivity.class, intent).setup();
        ListView list = settings.get().findViewById(R.id.listView);
        // the defaults: engine speed, APS, front wheel speed, gear, lean angle
        for (int position : new int[] {0, 1, 3, 6, 10}) {
            assertTrue(list.isItemChecked(position));
            click(list, position);
        }
        // nothing chosen: an error, and the screen stays
        settings.get().getOnBackPressedDispatcher().onBackPressed();
        assertEquals(app.getString(R.string.lbl_error_no_data_selected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Back with no channel chosen shows the error dialog, and the screen does not finish.
        assertFalse(settings.get().isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // engine speed, TPS, rear wheel speed (listed before the front one), GPS speed and water temperature; a sixth is refused
        for (int position : new int[] {7, 0, 4, 2, 5, 8}) {
            click(list, position);
        }
        // Five channels are already checked, so the sixth tap, on position 8, leaves it unchecked.
        assertFalse(list.isItemChecked(8));
        settings.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        graphController.restart().resume();
        // The bands are read after the graph screen resumes, so the new channels are in place by
        // then.
        List<CompareGraphDispInfo> bands = XYDataManager.getInstance().getCompareGraphDispInfos();
        String[] names = new String[5];
        for (int band = 0; band < 5; band++) {
            names[band] = bands.get(band).mSensorLongName;
        }
        assertArrayEquals(new String[] {"Engine RPM (r/min)", "Throttle Position Sensor (％)", "Rear Wheel Speed (km/h)",
                "GPS Speed (km/h)", "Coolant Temperature (°C)"}, names);
        // The fifth band has a master value, so the new channel is filled with data.
        assertFalse(bands.get(4).mMasterTxtVal.isEmpty());

        // the next start of the app reads the same channels back
        SparseBooleanArray read = TestSupport.newProcess().getShowCmpGraphItem();
        int[] ids = {0, 2, 3, 5, 11};
        assertEquals(ids.length, read.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], read.keyAt(i));
        }
    }

    /** Chooses the compare action and shows the compare graph screen it opens over the lap screen. */
    void compare() throws InterruptedException {
        // Action 5 is compare; the intent it started is checked before the graph screen is built
        // from it.
        Intent intent = runAction(5);
        assertEquals(CompareGraphActivity.class.getName(), intent.getComponent().getClassName());
        // The lap screen is stopped first, as it would be under the new screen, and
        // graphController keeps the graph screen for later steps.
        controller.pause().stop();
        graphController = Robolectric.buildActivity(CompareGraphActivity.class, intent).setup();
        graph = graphController.get();
        TestSupport.settle();
    }

    /** Taps a circuit log in the log list: DataListViewActivity opens the lap screen on it. */
    void open(File log) throws InterruptedException {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The same extras the log list passes: the log path as select_file and basefilename, its
        // name, and file type 0.
        Intent intent = new Intent(app, CompareActivity.class).putExtra("select_file", log.getPath())
                .putExtra("filename", log.getName()).putExtra("basefilename", log.getPath()).putExtra("filetype", 0);
        controller = Robolectric.buildActivity(CompareActivity.class, intent).setup();
        screen = controller.get();
        TestSupport.settle();
    }

    ListView files() {
        return screen.findViewById(R.id.listViewFiles);
    }

    ListView selected() {
        return screen.findViewById(R.id.listViewSelectedLaps);
    }

    View fileRow(int row) {
        return files().getChildAt(row);
    }

    void category(int index) throws InterruptedException {
        // Each segment of the category control is found by an id equal to its index.
        screen.findViewById(R.id.segmentControlCategory).findViewById(index).performClick();
        TestSupport.settle();
    }

    /** Taps a lap of a listed log. */
    void selectLap(int fileRow, int lap) throws InterruptedException {
        ListView laps = fileRow(fileRow).findViewById(R.id.listViewLaps);
        // Both the position and the id given are the lap index, and the view is that row.
        laps.performItemClick(laps.getChildAt(lap), lap, lap);
        TestSupport.settle();
    }

    /** An action of the toolbar's menu as the screen built it. */
    MenuItem action(int id) {
        // Looked up on the toolbar's menu, so the asserts see the visibility and enabled state the
        // screen gave the item.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Chooses an action and returns the screen it starts. */
    Intent runAction(int id) throws InterruptedException {
        screen.onOptionsItemSelected(action(id));
        TestSupport.settle();
        // Null when the action started no screen.
        return shadowOf(app).getNextStartedActivity();
    }

    static void click(ListView list, int position) {
        // getChildAt counts only the rows on screen, so the first visible position is subtracted:
        // position 8 with row 3 at the top is child 5.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    static void assertBand(CompareGraphDispInfo band, String master, String slave, String difference) {
        // The three values are joined into one string, so a failure shows all of them together.
        assertEquals(master + " " + slave + " " + difference, band.mMasterTxtVal + " " + band.mSlaveTxtVal + " " + band.mDiffTxtVal);
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A DOWN and then an UP at the same time and point make a tap with no movement; each event
        // goes back to the pool after it is dispatched.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }

    static String text(Activity screen, int id) {
        // Searching from the decor view finds views anywhere in the window.
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void aSavedLapWhoseLogCannotBeReadEndsTheLoadAndTheNextLoadListsTheOtherLap() throws Exception {
        File sample = TestLogs.sample();
        // a log whose header gives more bytes than the file holds
        File broken = new File(sample.getParent(), "Broken.CTRK");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(broken))) {
            out.writeBytes("HEAD");
            out.writeLong(0);
            out.writeLong(1000);
        }
        SelectedLapDBAdapter.getInstance(app).addLapHistory(sample.getPath(), 1);
        // The history holds lap 1 of the sample and lap 0 of the unreadable log.
        SelectedLapDBAdapter.getInstance(app).addLapHistory(broken.getPath(), 0);
        open(sample);
        // Even though one log cannot be read, the load ends and its progress bar is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.frameLayoutLapViewRight).findViewById(R.id.progressBar).getVisibility());

        broken.delete();
        // With the broken log gone, a fresh load lists only the sample's lap, and the viewer
        // action turns on again.
        selection().update();
        TestSupport.settle();
        assertEquals(1, selected().getChildCount());
        assertTrue(action(10).isEnabled());
    }

    @Test
    public void savedLapsThatTheirLogsNoLongerHaveAreAllDropped() throws Exception {
        File dir = new File(JNISupport.getDefaultDirectoryPath());
        File first = TestLogs.store(dir, "First.CTRK", TestLogs.circuit("CCT", true, 3000, 2000));
        File second = TestLogs.store(dir, "Second.CTRK", TestLogs.circuit("CCT", true, 3000, 2000));
        // The test's name says both saved laps point past the laps their logs hold; opening drops
        // them from the list and from the database.
        SelectedLapDBAdapter.getInstance(app).addLapHistory(first.getPath(), 5);
        SelectedLapDBAdapter.getInstance(app).addLapHistory(second.getPath(), 7);
        open(first);
        assertEquals(0, selected().getChildCount());
        assertEquals(0, SelectedLapDBAdapter.getInstance(app).getLapHistory().size());
    }

    @Test
    public void aSecondRequestWhileTheSelectedLapsLoadStartsNoSecondLoadOrGraphScreen() throws Exception {
        File damaged = TestLogs.store(new File(JNISupport.getDefaultDirectoryPath()), "Damaged.CTRK",
                TestLogs.circuit("CCT", true, 3000, 2000) + "35.0,139.0\n");
        SelectedLapDBAdapter.getInstance(app).addLapHistory(damaged.getPath(), 0);
        open(damaged);
        // each load repairs the damaged log into a copy of its own
        int copies = recoveredCopies();
        selection().update();
        selection().update();
        TestSupport.settle();
        // Two updates in a row add one copy, so the second request started no load of its own.
        assertEquals(copies + 1, recoveredCopies());
        // a double tap on the viewer action opens one graph screen
        screen.onOptionsItemSelected(action(10));
        screen.onOptionsItemSelected(action(10));
        TestSupport.settle();
        // Two taps on the viewer action start one MainActivity and nothing after it.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theRepairedCopiesOfALoadThatTheClosedScreenCutShortAreDeleted() throws Exception {
        // a long damaged log, whose repair takes a while
        File damaged = TestLogs.store(new File(JNISupport.getDefaultDirectoryPath()), "Damaged.CTRK",
                TestLogs.street(20000) + "35.0,139.0\n");
        SelectedLapDBAdapter selectedLaps = SelectedLapDBAdapter.getInstance(app);
        selectedLaps.addLapHistory(damaged.getPath(), 0);
        Intent intent = new Intent(app, CompareActivity.class).putExtra("basefilename", TestLogs.sample().getPath());
        ActivityController<CompareActivity> closing;
        // the selected laps' load waits for the database until the screen is up, and the screen
        // then closes while the load repairs the log
        synchronized (selectedLaps) {
            closing = Robolectric.buildActivity(CompareActivity.class, intent).setup();
        }
        closing.pause().stop().destroy();
        TestSupport.settle();
        // The screen was destroyed while the repair was running, and no repaired copy is left
        // behind.
        assertEquals(0, recoveredCopies());
    }

    @Test
    public void comparisonChannelsSavedBeforeGpsSpeedAreAllMovedPastIt() {
        // the first version stored the channels without GPS speed at 5
        app.getSharedPreferences("showCmpGraphItem", Context.MODE_PRIVATE).edit()
                .putInt("showCmpGraphItem0", 0).putInt("showCmpGraphItem1", 5).putInt("showCmpGraphItem2", 9).commit();
        // The stored 0, 5 and 9 are read back as 0, 6 and 10: each id of 5 or more moves up by
        // one, and 0 stays.
        SparseBooleanArray read = TestSupport.newProcess().getShowCmpGraphItem();
        int[] ids = {0, 6, 10};
        assertEquals(ids.length, read.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], read.keyAt(i));
        }
    }

    LapViewSelectedLapFragment selection() {
        // The selected-laps panel is the fragment in the right-hand frame.
        return (LapViewSelectedLapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.frameLayoutLapViewRight);
    }

    /** The repaired copies of damaged logs that the app keeps in its temporary folder. */
    static int recoveredCopies() {
        String[] names = new File(JNISupport.getTemporaryDirectoryPath()).list((dir, name) -> name.startsWith("RecoveryFile_"));
        // File.list returns null when the folder does not exist, and that counts as no copies.
        return names == null ? 0 : names.length;
    }
}
