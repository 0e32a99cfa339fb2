/*
 * Drives the auto-lap list screen under Robolectric, with its lines kept through
 * AutoLapDataManager. Each test starts from two saved lines, "Home" and "Other", acts on the list
 * or its menu, then checks the stored names, the adapter count, toasts and started activities. In
 * the first two tests the editor never runs: editorReturns takes the intent the list started for a
 * result and feeds a result straight back, so only the list's own saving is checked. The last test
 * builds the editor from that intent to turn it before its map is ready.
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
import android.content.Intent;
import android.widget.ListView;

import com.dalratix.jp.dataviewer.model.AutoLapData;
import com.dalratix.jp.dataviewer.util.AutoLapDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutolapSettingActivityTest {

    private AutolapSettingActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        // Runs before the saves, so they land on the state it resets rather than on what an
        // earlier test left.
        TestSupport.resetSingletons();
        // Both lines are saved before the activity is built, so its list loads them when it is
        // created.
        AutoLapDataManager.save(new AutoLapData("Home", "2024-05-01 10:00:00", 35.1, 139.1, 35.2, 139.2, 35.15, 139.15, 15f));
        AutoLapDataManager.save(new AutoLapData("Other", "2024-05-01 10:00:00", 1, 2, 3, 4, 2, 3, 10f));
        // setup() takes the activity through create, start and resume, so the adapter is filled
        // before any test reads it.
        activity = Robolectric.buildActivity(AutolapSettingActivity.class).setup().get();
        list = activity.findViewById(R.id.listview);
    }

    /** Answers the editor that the list opened with the line and the name typed in. */
    private void editorReturns(AutoLapData line, String name) {
        // Takes the latest intent started for a result and checks that it targets the editor;
        // receiveResult then hands RESULT_OK back to the list as if the editor had closed.
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AutolapEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The line and the typed name travel as separate extras, and the tests give them different
        // names, so the typed name alone decides the file name.
        Intent result = new Intent()
                .putExtra(AutolapEditorActivity.PARAM_AUTOLAP_DATA, line)
                .putExtra(AutolapEditorActivity.PARAM_NEW_DATA_NAME, name);
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, result);
    }

    /**
     * Reads the names from storage on each call, in the order loadFileList gives; the expected
     * lists are alphabetical, for example Circuit, Other, Track.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (AutoLapData line : AutoLapDataManager.loadFileList()) {
            names.add(line.getFileNameStr());
        }
        return names;
    }

    @Test
    public void editorResultsAreSavedUnderTheReturnedName() {
        // a new line: the editor gets no line and returns one without a name of its own
        shadowOf(activity).clickMenuItem(0);
        editorReturns(new AutoLapData("", "2024-06-01 09:00:00", 10, 20, 30, 40, 20, 30, 12f), "Track");
        assertEquals(List.of("Home", "Other", "Track"), names());
        // The adapter count shows that the list view was refreshed as well as the stored files.
        assertEquals(3, list.getAdapter().getCount());

        // an edit under a new name replaces the old file
        shadowOf(list).performItemClick(0);
        editorReturns(new AutoLapData("Home", "2024-06-02 09:00:00", 5, 6, 7, 8, 6, 7, 14f), "Circuit");
        assertEquals(List.of("Circuit", "Other", "Track"), names());
        // Row 0 is now "Circuit", and its A point latitude of 5.0 comes from the edited line, so
        // the edited contents were stored under the new name.
        assertEquals(5.0, AutoLapDataManager.loadFileList().get(0).getAPointLat(), 0);

        // a name that another line has is refused, and both lines stay as they were
        shadowOf(list).performItemClick(0);
        editorReturns(new AutoLapData("Circuit", "2024-06-03 09:00:00", 9, 9, 9, 9, 9, 9, 9f), "Other");
        assertEquals(activity.getString(R.string.msg_autolap_same_name), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Circuit", "Other", "Track"), names());
        // Index 1 is "Other", still at the latitude of 1 saved in setUp, so the refused edit
        // overwrote nothing.
        assertEquals(1.0, AutoLapDataManager.loadFileList().get(1).getAPointLat(), 0);
    }

    @Test
    public void aLongPressDeletesTheLineOnceConfirmed() {
        // Calls the long-press listener directly, with no view, for position and id 1: the "Other"
        // row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // The line is deleted only when the dialog's positive button is pressed.
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals(List.of("Home"), names());
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(AutoLapDataManager.isFileExists("Other"));
        // A long press deletes the line but starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theEditorTurnsBeforeItsMapIsReady() {
        // Location access is granted before the editor is built, so its setup runs with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        // Built from the very intent the list started, so the editor gets the line of row 0.
        ActivityController<AutolapEditorActivity> editor = Robolectric.buildActivity(AutolapEditorActivity.class, edit.intent).setup();

        // without a map there is no line yet: turned, the editor opens again and returns nothing
        editor.recreate();
        // Back goes through the dispatcher, as the system back button does.
        editor.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(editor.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor.get()).getResultCode());
    }
}
