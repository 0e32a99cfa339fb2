package com.dalratix.jp.dataviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalratix.jp.dataviewer.http.ConfigGetCall;
import com.dalratix.jp.dataviewer.http.ConfigGetResponse;
import com.dalratix.jp.dataviewer.model.AutoLapData;
import com.dalratix.jp.dataviewer.util.AutoLapDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import logger.LoggerStandIn;

/** The logger options against the logger stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferCCUOptionActivityTest {

    /**
     * Positions in the options list: tapping STREET ticks the "Street" row, and FIRST_LINE is
     * where the first saved line ("Home" here) shows.
     */
    private static final int STREET = 2;
    private static final int FIRST_LINE = 5;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LoggerStandIn logger;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        logger = TestSupport.startLogger(folder.getRoot());
    }

    @After
    public void tearDown() {
        logger.stop();
    }

    /** Sets the logger's configuration as something else (the logger's own settings) did. */
    private static void loggerHas(String element) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8080/config/").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("<configurations>" + element + "</configurations>").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    private static void awaitToast(int message) throws InterruptedException {
        String text = RuntimeEnvironment.getApplication().getString(message);
        // Polls while idling the main looper; an earlier toast with the same text would already
        // match, so tests that wait twice for one message reset ShadowToast in between.
        TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The options screen once it has read the logger's settings. */
    private static TransferCCUOptionActivity open(int toast) throws InterruptedException {
        // The screen reads the logger on other threads, so ticked() means nothing until the toast
        // has come.
        TransferCCUOptionActivity screen = Robolectric.buildActivity(TransferCCUOptionActivity.class).setup().get();
        awaitToast(toast);
        return screen;
    }

    /** The rows whose radio button is on. */
    private static List<String> ticked(TransferCCUOptionActivity screen) {
        ListView list = screen.findViewById(R.id.listView);
        List<String> ticked = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so it shows the
            // adapter's current data.
            View row = list.getAdapter().getView(i, null, list);
            if (((RadioButton) row.findViewById(R.id.radio_button)).isChecked()) {
                ticked.add(((TextView) row.findViewById(R.id.first_text)).getText().toString());
            }
        }
        return ticked;
    }

    @Test
    public void theSettingsOpenTheOptionsWhichReadTheLoggersModeAndKeepItsUnknownLineAsANewLine() throws Exception {
        loggerHas("<logging-mode select=\"manual\" mode=\"sd\"/>");
        // Two nodes that match no saved line; the screen keeps them as a new line named "Logger
        // line".
        loggerHas("<record-line-node longitude=\"139.5\" latitude=\"35.5\"/><record-line-node longitude=\"139.6\" latitude=\"35.6\"/>");
        AutoLapDataManager.save(new AutoLapData("Home", "2024-05-01 10:00:00", 35.1, 139.1, 35.2, 139.2, 35.15, 139.15, 15f));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The intent the settings row starts, so the test follows the real route from settings to
        // the options.
        Intent options = SettingActivityTest.tap(settings, settings.getString(R.string.lbl_option_transfer_ccu_option));
        TransferCCUOptionActivity screen = Robolectric.buildActivity(TransferCCUOptionActivity.class, options).setup().get();

        awaitToast(R.string.msg_mode_receive_ok);
        TestSupport.await(() -> ticked(screen).equals(List.of("Street", "Logger line")));
        // Index 1: the kept line comes after "Home" in the saved list; A point latitude comes from
        // the first node and B point longitude from the second.
        AutoLapData kept = AutoLapDataManager.loadFileList().get(1);
        assertEquals("Logger line", kept.getFileNameStr());
        assertEquals(35.5, kept.getAPointLat(), 0);
        assertEquals(139.6, kept.getBPointLng(), 0);
    }

    @Test
    public void tappingStreetAndASavedLineSendsThemToTheLoggerWhichKeepsThem() throws Exception {
        AutoLapDataManager.save(new AutoLapData("Home", "2024-05-01 10:00:00", 35.1, 139.1, 35.2, 139.2, 35.15, 139.15, 15f));
        TransferCCUOptionActivity screen = open(R.string.msg_mode_receive_ok);
        assertEquals(List.of("Track"), ticked(screen));

        shadowOf((ListView) screen.findViewById(R.id.listView)).performItemClick(STREET);
        awaitToast(R.string.msg_mode_setting_ok);
        shadowOf((ListView) screen.findViewById(R.id.listView)).performItemClick(FIRST_LINE);
        awaitToast(R.string.msg_send_data_success);
        assertEquals(List.of("Street", "Home"), ticked(screen));

        // Cleared so that open waits for the new screen's toast and not the earlier one.
        ShadowToast.reset();
        TransferCCUOptionActivity again = open(R.string.msg_mode_receive_ok);
        TestSupport.await(() -> ticked(again).equals(List.of("Street", "Home")));
        assertEquals(1, AutoLapDataManager.loadFileList().size());
    }

    @Test
    public void aLoggerWithoutALineOrWithoutAnAnswerSaysSo() throws Exception {
        assertEquals(List.of("Track"), ticked(open(R.string.msg_no_autolap_data)));
        assertTrue(AutoLapDataManager.loadFileList().isEmpty());

        logger.stop();
        open(R.string.msg_bad_network);
    }

    @Test
    public void aModeReplyThatGivesTheLoggersStateGoesOnToReadTheLine() throws Exception {
        TransferCCUOptionActivity screen = open(R.string.msg_no_autolap_data);
        ConfigGetResponse ready = new ConfigGetResponse();
        ready.setType(ConfigGetCall.GET_TYPE_LOGGING_MODE);
        ready.setResponseMsg("ready");
        ShadowToast.reset();
        screen.onHttpCompletion(ready);
        awaitToast(R.string.msg_no_autolap_data);
    }
}
