/*
 * Follows the app's start as a new user meets it, with AppStart as the host: launch starts the app
 * and run advances through activities until the next screen to check is on top. The tests cover
 * the terms screen's agree and disagree paths, the permission prompt, the tutorial and the
 * unpacked sample log, and a second launch that skips all of these. Further tests check that the
 * setup activity starts the log list only once across pause, restart and rotation, and that it
 * moves old log files into the new folder.
 */
package com.dalratix.jp.dataviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalratix.jp.dataviewer.jni.JNISupport;
import com.dalratix.jp.dataviewer.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;
import java.util.zip.ZipInputStream;

/** The start as a new user meets it, through the host that AppStart plays. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    /**
     * The host's stack of started activities carries over between its launch and run calls within
     * a test, so later runs continue from the screen left by the last check.
     */
    private final AppStart host = new AppStart();

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void agreeingToTheTermsLeadsThroughThePermissionPromptToTheTutorialAndTheListWithTheSample() throws Exception {
        host.launch();
        Activity terms = host.run();
        assertTrue(terms instanceof TermsOfUseActivity);
        // No permission is granted before the terms are accepted.
        assertFalse(Utility.locationPermissionIsGranted(app));

        terms.findViewById(R.id.agree).performClick();
        assertTrue(settings.getBoolean(app.getString(R.string.lbl_option_terms_of_use), false));
        // Agreeing stores both the flag and the EULA version, here 0, under preference keys taken
        // from string resources.
        assertEquals(0, settings.getInt(app.getString(R.string.last_agreed_eula_version_key), -1));

        // Splash, CipherActivity with the permission prompt, the log list, which opens the tutorial
        assertTrue(host.run() instanceof TutorialActivity);
        // Between the terms and the tutorial, the run grants the permission prompt and unpacks the
        // sample from Sample.zip into the default directory.
        assertTrue(Utility.locationPermissionIsGranted(app));
        File sample = new File(JNISupport.getDefaultDirectoryPath(), sampleName());
        assertTrue(sample.isFile());
        assertFalse(settings.getBoolean(app.getString(R.string.tutorial_initial_startup_key), true));

        // Menu item 0 is Skip, which closes the tutorial and returns to the list.
        shadowOf(host.top()).clickMenuItem(0); // Skip
        Activity list = host.run();
        assertTrue(list instanceof DataListViewActivity);
        // the list names a log without its extension
        assertEquals(List.of("2024-05-12 " + sample.getName().replace(".CTRK", "")), DataListViewActivityTest.shown(list));

        // the next start goes to the list without terms or tutorial, and unpacks no sample again
        assertTrue(sample.delete());
        host.launch();
        assertTrue(host.run() instanceof DataListViewActivity);
        assertFalse(sample.exists());
    }

    @Test
    public void disagreeingShowsTheQuitDialogAndStoresNothing() throws Exception {
        host.launch();
        Activity terms = host.run();

        terms.findViewById(R.id.disagree).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_quit_app), shadowOf(dialog).getMessage().toString());
        assertFalse(settings.contains(app.getString(R.string.lbl_option_terms_of_use)));
        // Disagreeing writes neither the agreement flag nor the EULA version.
        assertFalse(settings.contains(app.getString(R.string.last_agreed_eula_version_key)));

        // The positive button quits, and no activity is left on top once the host runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertNull(host.top());
    }

    @Test
    public void theTutorialShowsEachPageWithItsTitleAndSkipCloses() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        Toolbar toolbar = tutorial.findViewById(R.id.toolbar);
        String[] texts = app.getResources().getStringArray(R.array.tutorial_texts);
        // The pager has eight pages, each with its own tutorial_title_N string and text.
        assertEquals(8, pager.getAdapter().getCount());

        // The pages are visited out of order, 7 then 3, so each title must follow the current page
        // and not the previous one.
        for (int page : new int[] {7, 3}) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            // Page indices start at 0 while the title resources start at 1, so page 7 looks up
            // tutorial_title_8.
            int title = app.getResources().getIdentifier("tutorial_title_" + (page + 1), "string", app.getPackageName());
            assertEquals(app.getString(title), toolbar.getTitle().toString());
            // The tag follows the format that a fragment pager adapter gives its page fragments:
            // the pager id and the page position.
            Fragment shown = tutorial.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page);
            assertEquals(texts[page], ((TextView) shown.getView().findViewById(R.id.tutorialText)).getText().toString());
        }

        shadowOf(tutorial).clickMenuItem(0);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void setupRunsOnceWhenItsScreenIsLeftAndComesBackOrTurns() throws Exception {
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<CipherActivity> setup = Robolectric.buildActivity(CipherActivity.class).setup();
        // Pause, stop, restart and resume, followed by a landscape configuration change, recreate
        // or revisit the setup screen without starting its work again.
        setup.pause().stop().restart().start().resume();
        RuntimeEnvironment.setQualifiers("+land");
        setup.configurationChange();
        TestSupport.settle();
        int lists = 0;
        // This drains every start queued on the application and counts only those aimed at
        // DataListViewActivity.
        for (Intent next; (next = shadowOf((Application) app).getNextStartedActivity()) != null; ) {
            lists += DataListViewActivity.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, lists);
    }

    @Test
    public void setupMovesTheOldLogFolderAndKeepsWhatItCannotMove() throws Exception {
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Legacy external storage sends setup down its migration path from the old directory.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        File old = new File(JNISupport.getDefaultDirectoryPathLegacy());
        File moves = TestLogs.store(old, "a.CTRK", TestLogs.circuit("CCT", true, 100));
        File stays = TestLogs.store(new File(old, "2024"), "b.CTRK", TestLogs.circuit("CCT", true, 100));
        // a file in the new folder has the name of the old subfolder, so nothing can move into it
        assertTrue(new File(JNISupport.getDefaultDirectoryPath(), "2024").createNewFile());

        Robolectric.buildActivity(CipherActivity.class).setup();
        TestSupport.settle();
        assertTrue(new File(JNISupport.getDefaultDirectoryPath(), "a.CTRK").isFile());
        // The top-level log is moved, not copied: it exists in the new folder and is gone from the
        // old one.
        assertFalse(moves.exists());
        assertTrue(stays.isFile());
    }

    /**
     * The first entry of Sample.zip names the sample file that start-up unpacks.
     */
    private String sampleName() throws Exception {
        try (ZipInputStream zip = new ZipInputStream(app.getAssets().open("Sample.zip"))) {
            return zip.getNextEntry().getName();
        }
    }
}
