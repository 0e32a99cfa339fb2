/*
 * Drives MainActivity, the graph screen, on logs stored under JNISupport's default directory and
 * opened the way a user opens them. A street log is opened from the first entry of the log list; a
 * circuit log goes through CompareActivity's lap list and its viewer menu item. Assertions read
 * the shared SensorsRecordIF and XYDataManager instances, the value list through rows(), and drawn
 * pixels through shows(). open() builds each activity from the intent the previous one started and
 * records its controller, so close() can tear down every one. show() also draws the window,
 * because the seek bar is bound on the chart's first draw.
 */
package com.dalratix.jp.dataviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.db.MasterDBAdapter;
import com.dalratix.jp.dataviewer.jni.JNISupport;
import com.dalratix.jp.dataviewer.util.GraphSeekBar;
import com.dalratix.jp.dataviewer.util.SeriesDispInfo;

import org.achartengine.GraphicalView;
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
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The graph screen, opened as the log list opens a street log and the lap selection's viewer
 * action opens a lap of a circuit log. The map's host can't run here: the screen asks for it and
 * works without it.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The loaded records and current position (SensorsRecordIF) and the chart's series and channel
     * choices (XYDataManager), both read by the assertions.
     */
    private final SensorsRecordIF sensors = SensorsRecordIF.getInstance();
    private final XYDataManager chartData = XYDataManager.getInstance();
    /**
     * Logs are stored here, where the log list looks for them.
     */
    private final File logs = new File(JNISupport.getDefaultDirectoryPath());
    /**
     * Every activity started through open(), in order; show() takes the last one as the graph
     * screen's controller.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Kept so a test can stop the graph screen and later restart and resume it.
     */
    private ActivityController<?> screenController;
    private MainActivity screen;

    @Before
    public void setUp() {
        // Clears app-wide singletons so state left by an earlier test does not carry into this
        // one.
        TestSupport.resetSingletons();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void close() {
        // Takes each opened activity through pause, stop and destroy, in the order the Android
        // lifecycle requires.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aStreetLogShowsTheValuesOfTheCurrentRecordAndTheChosenChannels() throws Exception {
        // 20 records, 100 ms apart as the current-time format below assumes, span 19 intervals: a
        // lap of 00:00:01.900.
        openStreetLog(20);

        assertEquals("Lap 1 / 1", text(R.id.curlap));
        assertEquals("00:00:01.900", text(R.id.textViewLapTime));
        // The favourite mark is hidden for a street log.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.toggleButtonFavorite).getVisibility());
        // the channels chosen by default, with the values of record 0
        assertEquals(List.of("Engine speed=1000", "Accelerator position=59", "Front wheel speed (km/h)=101",
                "Gear position=3", "Lean angle=30", "Rear brake pressure=2"), rows().subList(0, 6));
        // The bitmap has at least one pixel exactly in the engine speed colour and none in the
        // throttle colour, which is not among the default channels.
        Bitmap bitmap = TestSupport.draw(chart());
        assertTrue(shows(bitmap, YecColorDef.CLR_BB_RPM_01));
        assertFalse(shows(bitmap, YecColorDef.CLR_BB_TPS_03));

        // the map's host is asked for; the rest of the screen works without it
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.mapView) instanceof MapViewFragment);
        // The map fragment found by its tag sits inside the mapFragment view.
        assertEquals(screen.findViewById(R.id.mapFragment), screen.getFragmentManager().findFragmentByTag("MAP_FRAGMENT").getView().getParent());

        // a tap on a row chooses its channel for the chart, a second tap lets it go
        ListView list = screen.findViewById(R.id.graphDataListView);
        // Tapping row 0 selects the engine speed sensor, puts its long name first in the
        // comparison info and paints the row's name 0xFF444444.
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(SeriesDispInfo.SENSOR_SQN_RPM, chartData.getSelectedSensor());
        assertEquals("Engine RPM (r/min)", chartData.getCompareGraphDispInfos().get(0).mSensorLongName);
        assertEquals(0xFF444444, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.dataName).getBackground()).getColor());
        shadowOf(list).performItemClick(0);
        // -1 stands for no selected sensor.
        assertEquals(-1, chartData.getSelectedSensor());
    }

    @Test
    public void withNoStoredChoiceOfChannelsTheListShowsItsFirstEighteen() throws Exception {
        ((AppApplication) app).setShowGraphItem(null);
        // A null stored choice falls back to the first eighteen channels, throttle position among
        // them at row 2, and marks throttle for the chart.
        openStreetLog(3);
        assertEquals(18, rows().size());
        assertEquals("Throttle position=60", rows().get(2));
        assertTrue(chartData.getShowGraphItem().get(SeriesDispInfo.SENSOR_SQN_TPS));
    }

    @Test
    public void thePlayerStepsThroughTheRecordsAndTheSeekBarFollows() throws Exception {
        // Twelve records give a seek bar from 0 to 11. Record i shows engine speed (i + 1) × 1000,
        // so the last record reads 12000.
        openStreetLog(12);
        GraphSeekBar seekBar = screen.findViewById(R.id.seekBar);
        View play = screen.findViewById(R.id.imageButtonPlayPause);
        assertEquals(11, seekBar.getMax());
        // a bar made for the lap in code is bound to it too, and a call for the same lap keeps that
        SensorsRecordIF.SelectedLap lap = sensors.getSelectedLaps(false)[0];
        // Built for the same file and lap index; initSeekBar with the same pair keeps its maximum
        // of 11.
        GraphSeekBar made = new GraphSeekBar(screen, lap.getFileIndex(), lap.getLapIndex());
        made.initSeekBar(lap.getFileIndex(), lap.getLapIndex());
        assertEquals(11, made.getMax());
        // A log with a single lap has nowhere to rewind or go forward to.
        assertFalse(screen.findViewById(R.id.imageButtonRewind).isEnabled());
        assertFalse(screen.findViewById(R.id.imageButtonForward).isEnabled());

        // Play swaps the button to the pause drawable and steps through the records while the test
        // waits.
        play.performClick();
        assertEquals(R.drawable.pause_button_background_selector, shadowOf(play.getBackground()).getCreatedFromResId());
        TestSupport.await(() -> sensors.getCurrentPosition() >= 3);
        // The first sleep lets a step already under way land; the second proves the position stays
        // put once paused.
        play.performClick();
        Thread.sleep(150);
        idle();
        int paused = sensors.getCurrentPosition();
        Thread.sleep(300);
        idle();
        assertEquals(paused, sensors.getCurrentPosition());
        // With paused = 7 this expects engine speed 8000, seek bar 7 and current time
        // 00:00:00.700.
        assertEquals("Engine speed=" + (paused + 1) * 1000, rows().get(0));
        assertEquals(paused, seekBar.getProgress());
        assertEquals(String.format("00:00:%02d.%d00", paused / 10, paused % 10), text(R.id.textViewGraphCurrentTime));

        // Rewind mid-lap returns to record 0, and the value list and the bar follow.
        screen.findViewById(R.id.imageButtonRewind).performClick();
        idle();
        assertEquals(0, sensors.getCurrentPosition());
        assertEquals(0, seekBar.getProgress());
        assertEquals("Engine speed=1000", rows().get(0));

        // played to the end, it stops at the last record
        play.performClick();
        // At the last record play disables itself and shows the play drawable again, with
        // position, bar and values on record 11.
        TestSupport.await(() -> !play.isEnabled());
        assertEquals(11, sensors.getCurrentPosition());
        assertEquals(11, seekBar.getProgress());
        assertEquals("Engine speed=12000", rows().get(0));
        assertEquals(R.drawable.play_button_background_selector, shadowOf(play.getBackground()).getCreatedFromResId());
    }

    /**
     * Runs in a landscape 800 by 480 dp window.
     */
    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void theSampleFromTheLapViewerChangesLapsAndKeepsTheFavouriteMark() throws Exception {
        // The sample circuit log has three laps; lap index 1 is shown as Lap 2 / 3.
        File sample = TestLogs.sample();
        openInLapViewer(1);
        assertEquals("Lap 2 / 3", text(R.id.curlap));
        assertEquals("00:00:30.720", text(R.id.textViewLapTime));
        assertEquals("Engine speed=11800", rows().get(0));
        assertTrue(shows(TestSupport.draw(chart()), YecColorDef.CLR_BB_RPM_01));
        GraphSeekBar seekBar = screen.findViewById(R.id.seekBar);
        // The bar's maximum is the lap's shown records minus one. The thumb's width is compared
        // within a fiftieth of the bar's width.
        assertEquals(sensors.getDispCount(0, 1) - 1, seekBar.getMax());
        // its thumb spans the part of the lap in the chart's window, records 0 to 150
        assertEquals(seekBar.getWidth() * 151f / sensors.getDispCount(0, 1), seekBar.getThumb().getBounds().width(), seekBar.getWidth() / 50f);

        // Ticking the mark stores the log's path with lap index 1 and toasts msg_add_favorites.
        Checkable favourite = screen.findViewById(R.id.toggleButtonFavorite);
        ((View) favourite).performClick();
        assertTrue(favourite.isChecked());
        assertTrue(MasterDBAdapter.getInstance(app).isFavorite(sample.getPath(), 1));
        assertEquals(app.getString(R.string.msg_add_favorites), ShadowToast.getTextOfLatestToast());

        // Forward moves to lap 3, which is not a favourite, and disables itself at the last lap.
        // Drawing the window rebinds the bar to the new lap's record count.
        screen.findViewById(R.id.imageButtonForward).performClick();
        idle();
        assertEquals("Lap 3 / 3", text(R.id.curlap));
        assertEquals(SensorsRecordIF.getLapTimeLabelText(sensors.getLapTime(0, 2)), text(R.id.textViewLapTime));
        assertFalse(favourite.isChecked());
        assertFalse(screen.findViewById(R.id.imageButtonForward).isEnabled());
        TestSupport.draw(screen.getWindow().getDecorView());
        assertEquals(sensors.getDispCount(0, 2) - 1, seekBar.getMax());
        // at the lap's first record, rewind goes back a lap
        screen.findViewById(R.id.imageButtonRewind).performClick();
        // Back on lap 2 the mark reads as set again, and a second tap removes the stored
        // favourite.
        idle();
        assertEquals("Lap 2 / 3", text(R.id.curlap));
        assertTrue(favourite.isChecked());
        ((View) favourite).performClick();
        assertFalse(MasterDBAdapter.getInstance(app).isFavorite(sample.getPath(), 1));
    }

    @Test
    public void aRepairedLogCannotBeAFavourite() throws Exception {
        // A circuit log with an extra line appended opens with PARA_DAMAGE_RECOVERY non-zero. Such
        // a repaired log refuses the favourite mark with a toast and stores nothing.
        TestLogs.store(logs, "Damaged.CTRK", TestLogs.circuit("CCT", true, 3000, 2000) + "35.0,139.0\n");
        openInLapViewer(0);
        assertTrue(screen.getIntent().getIntExtra(MainActivity.PARA_DAMAGE_RECOVERY, 0) != 0);

        Checkable favourite = screen.findViewById(R.id.toggleButtonFavorite);
        ((View) favourite).performClick();
        assertFalse(favourite.isChecked());
        assertEquals(app.getString(R.string.graph_message_about_register_damaged_files_as_favorite), ShadowToast.getTextOfLatestToast());
        assertFalse(MasterDBAdapter.getInstance(app).isFavorite(new File(logs, "Damaged.CTRK").getPath(), 0));
    }

    @Test
    public void exportWritesTheCurrentRecordsSettingsForTheCompanionAppAndShareSendsTheLog() throws Exception {
        // Companion app installed at version 12. Menu item 100 exports and item 9 shares.
        TestSupport.installCompanion(12);
        openStreetLog(5);
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(100).isEnabled());

        screen.onOptionsItemSelected(menu.findItem(100));
        // The export asks first. After OK, the single exported file's CAN element at index 1 holds
        // the current record's settings.
        assertEquals(app.getString(R.string.msg_export_yrc_data), answerDialog(AlertDialog.BUTTON_POSITIVE));
        assertEquals("31 32 33 34 35 36 37 38", exportedFrame(1));

        screen.onOptionsItemSelected(menu.findItem(9));
        // Share sends the log as a stream through the app's FileProvider authority.
        Intent send = TestSupport.started(Intent.ACTION_SEND);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalratix.jp.dataviewer.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/20240101120000.CSRT"));
    }

    @Test
    public void exportIsOffWithoutTheCompanionAppAndAnOldOneIsSentToTheStore() throws Exception {
        openStreetLog(3);
        // Without the companion app the export item is disabled.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(100).isEnabled());

        // Version 11 is too old. After the confirm, the version error's OK opens the companion's
        // store page, and no YRC Setting folder is written.
        TestSupport.installCompanion(11);
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(100));
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.msg_setting_data_export_error_yrcsetting_version), answerDialog(AlertDialog.BUTTON_POSITIVE));
        assertEquals("market://details?id=" + TestSupport.COMPANION, shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "YRC Setting").exists());
    }

    @Test
    public void aLogWhoseTimeRunsBackShowsTheErrorAndItsOkClosesTheScreen() throws Exception {
        // The record at START + 300 gets START - 100, so time runs backwards inside the log.
        TestLogs.store(logs, "20240101120000.CSRT",
                TestLogs.street(5).replace(String.valueOf(TestLogs.START + 300), String.valueOf(TestLogs.START - 100)));
        tapListedLog();
        // Opened through open() rather than show(), since only the error dialog and the closing
        // are checked.
        screen = (MainActivity) open(TestSupport.started(MainActivity.class.getName()));

        assertEquals(app.getString(R.string.msg_laptime_timestamp_error), answerDialog(AlertDialog.BUTTON_POSITIVE));
        assertTrue(screen.isFinishing());
    }

    /**
     * A 1000 dp tall window, so the settings rows up to index 19 are laid out and reachable
     * through getChildAt.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void theGraphSettingsAndTheAinSettingsChangeTheScreenAndTheAppReadsThemBack() throws Exception {
        openStreetLog(3);
        // a long press on the list or on the legend opens the graph settings
        ListView rows = screen.findViewById(R.id.graphDataListView);
        // The long-click listener is called directly for row 0; the legend gets a real long press.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        assertEquals(GraphSettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.graphRegendView).performLongClick();
        // The graph screen is stopped while the settings are in front, then restarted below.
        screenController.pause().stop();
        GraphSettingActivity settings = (GraphSettingActivity) open(TestSupport.started(GraphSettingActivity.class.getName()));

        ListView list = settings.findViewById(R.id.listView);
        shadowOf(list).performItemClick(0); // engine speed off
        shadowOf(list).performItemClick(2); // throttle position on
        shadowOf(list).performItemClick(17); // AIN1 on
        // the last row opens the AIN settings: AIN1's factor 2
        shadowOf(list).performItemClick(19);
        // Row 19 opens the AIN settings; the helper enters the factor in row 1 of that screen.
        AINSettingActivityTest.enter((AINSettingActivity) open(TestSupport.started(AINSettingActivity.class.getName())), 1, "2");
        // Back saves the choice to the showGraphItem preferences, one boolean showGraphItemN per
        // row, and closes the settings.
        settings.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(settings.isFinishing());
        SharedPreferences stored = app.getSharedPreferences("showGraphItem", Context.MODE_PRIVATE);
        assertFalse(stored.getBoolean("showGraphItem0", true));
        assertTrue(stored.getBoolean("showGraphItem2", false));

        // back on the graph screen, the list and the chart show the new choice
        screenController.restart().resume();
        // After the restart, engine speed is gone, throttle position is listed second and AIN1
        // shows its value.
        idle();
        assertEquals(List.of("Accelerator position=59", "Throttle position=60"), rows().subList(0, 2));
        assertTrue(rows().contains("AIN1=5.00"));
        assertFalse(shows(TestSupport.draw(chart()), YecColorDef.CLR_BB_RPM_01));
        assertTrue(chartData.getShowGraphItem().get(SeriesDispInfo.SENSOR_SQN_TPS));
        // the next start reads the same choice
        AppApplication next = TestSupport.newProcess();
        // A new application instance reads back the stored choice and the AIN factor; factor index
        // 0 is AIN1.
        assertFalse(next.getShowGraphItem().get(0));
        assertTrue(next.getShowGraphItem().get(2));
        assertEquals(2.0, next.getSettingData().getAinFactor(0), 0);
    }

    /**
     * Unticks every ticked row among the first sixteen. Back is then refused with
     * msg_error_no_data_selected, and nothing is stored.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void theGraphSettingsNeedOneChannel() throws Exception {
        GraphSettingActivity settings = Robolectric.buildActivity(GraphSettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.listView);
        for (int row = 0; row < 16; row++) {
            if (((CheckBox) list.getChildAt(row).findViewById(R.id.checkBox)).isChecked()) {
                shadowOf(list).performItemClick(row);
            }
        }
        settings.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(settings.isFinishing());
        assertEquals(app.getString(R.string.msg_error_no_data_selected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(app.getSharedPreferences("showGraphItem", Context.MODE_PRIVATE).contains("showGraphItem0"));
    }

    private void openStreetLog(int count) throws Exception {
        // Stores a street log of count records under the fixed name 20240101120000.CSRT, taps it
        // in the log list and shows the graph screen it starts.
        TestLogs.store(logs, "20240101120000.CSRT", TestLogs.street(count));
        tapListedLog();
        show(TestSupport.started(MainActivity.class.getName()));
    }

    /** Opens the circuit log listed first at the lap, through the lap selection's viewer action. */
    private void openInLapViewer(int lap) throws Exception {
        // The circuit log must be listed first. Its lap list sits in the first file row, and menu
        // item 10 opens the viewer for the tapped lap.
        tapListedLog();
        CompareActivity laps = (CompareActivity) open(TestSupport.started(CompareActivity.class.getName()));
        TestSupport.settle();
        ListView files = laps.findViewById(R.id.listViewFiles);
        shadowOf((ListView) files.getChildAt(0).findViewById(R.id.listViewLaps)).performItemClick(lap);
        TestSupport.settle();
        laps.onOptionsItemSelected(shadowOf(laps).getOptionsMenu().findItem(10));
        show(TestSupport.started(MainActivity.class.getName()));
    }

    private void tapListedLog() throws InterruptedException {
        // The log list also goes into opened, so close() destroys it too.
        ListView sections = open(new Intent(app, DataListViewActivity.class)).findViewById(R.id.fileListView);
        // the list loads on a thread of its own
        TestSupport.await(() -> sections.getChildCount() > 0);
        // Taps the first entry of the first section.
        shadowOf((GridView) sections.getChildAt(0).findViewById(R.id.section_gridview)).performItemClick(0);
    }

    /** Shows the graph screen as the window draws it; the chart's first draw binds the seek bar. */
    private void show(Intent intent) {
        // The graph screen is the last activity opened, so its controller is taken from the end of
        // the list.
        screen = (MainActivity) open(intent);
        screenController = opened.get(opened.size() - 1);
        TestSupport.draw(screen.getWindow().getDecorView());
    }

    /**
     * Builds the activity the intent names and fails the test if that class does not exist. It
     * records the controller for close() and runs the main looper's pending work before returning.
     */
    private Activity open(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog shown last; returns the dialog's message. */
    private static String answerDialog(int button) {
        // The message is read before the button is pressed, since pressing dismisses the dialog.
        String message = shadowOf(TestSupport.dialog()).getMessage().toString();
        TestSupport.answer(button);
        return message;
    }

    /** The CAN frame at this place in the one file exported into the companion app's folder. */
    private static String exportedFrame(int index) throws Exception {
        // Exactly one file is expected in the companion's list folder; the text of the CAN element
        // at the index is parsed out of it.
        File[] exported = new File(Environment.getExternalStorageDirectory(), "YRC Setting/Machine/Share/List").listFiles();
        assertEquals(1, exported.length);
        return ((Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exported[0])
                .getElementsByTagName("CAN").item(index)).getTextContent();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The rows of the value list, "name=value". */
    private List<String> rows() {
        ListView list = screen.findViewById(R.id.graphDataListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.dataName)).getText() + "=" + ((TextView) row.findViewById(R.id.dataValue)).getText());
        }
        return rows;
    }

    private GraphicalView chart() {
        // The chart is the first child of the graphView container.
        return (GraphicalView) ((ViewGroup) screen.findViewById(R.id.graphView)).getChildAt(0);
    }

    /**
     * Returns on the first pixel exactly equal to the colour, so blended edge pixels never count.
     */
    private static boolean shows(Bitmap bitmap, int colour) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void anExportThatCannotWriteShowsItsErrorOnceAndOkOnlyClosesIt() throws Exception {
        TestSupport.installCompanion(12);
        // a file stands where the companion app's folder goes
        File folder = new File(Environment.getExternalStorageDirectory(), "YRC Setting");
        // A plain file created where YRC Setting goes keeps the export from writing its folder.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        openStreetLog(5);

        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(100));
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // The write error appears once; after its OK the latest dialog is no longer showing, so no
        // second error followed.
        assertEquals(app.getString(R.string.msg_setting_data_export_error), answerDialog(AlertDialog.BUTTON_POSITIVE));
        assertFalse(TestSupport.dialog().isShowing());
    }
}
