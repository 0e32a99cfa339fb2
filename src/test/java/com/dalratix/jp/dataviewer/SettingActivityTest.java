/*
 * Drives SettingActivity under Robolectric by the text of its list rows. The static helpers find a
 * row by label, read the value shown beside it, and tap it, running the main looper and returning
 * the next activity it started. Option choices are checked in the "settings" preferences and again
 * after a simulated process restart, where both the settings list and the graph settings labels
 * must reflect them. Separate tests follow the help rows and the autolap row down to the line
 * editor, which stops at its Play services check.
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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.dalratix.jp.dataviewer.model.AutoLapData;
import com.dalratix.jp.dataviewer.model.SimpleListData;
import com.dalratix.jp.dataviewer.util.AutoLapDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Singletons may cache preferences or loaded data from an earlier test, so they are reset
        // before each test.
        TestSupport.resetSingletons();
    }

    /** The position of the row with this label. */
    static int row(ListView list, String label) {
        // This is a linear search over the adapter. The first row whose first text equals the
        // label wins, so with duplicate labels only the earliest can be reached.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((SimpleListData) list.getAdapter().getItem(i)).getFirstText())) {
                return i;
            }
        }
        // A missing label fails the test with the label in the message, instead of returning an
        // index that would click the wrong row.
        throw new AssertionError("no row " + label);
    }

    /** What the row shows beside its label. */
    static String shown(ListView list, String label) {
        // Passing null as the recycled view makes the adapter build a fresh row. The value is then
        // read from its second_text view.
        View view = list.getAdapter().getView(row(list, label), null, list);
        return ((TextView) view.findViewById(R.id.second_text)).getText().toString();
    }

    static Intent tap(Activity activity, String label) {
        ListView list = activity.findViewById(R.id.listview);
        shadowOf(list).performItemClick(row(list, label));
        // The click handler can post work, such as showing a dialog or starting an activity, so
        // the main looper is run before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the intent off the queue, so a second call returns null
        // unless another start happened. The privacy policy check depends on this.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void choose(SettingActivity settings, int label, int item) {
        tap(settings, app.getString(label));
        // This assumes the row opened a list dialog. The item index is both the position clicked
        // and the value expected in preferences.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachOptionIsStoredAndTheNextStartShowsIt() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.listview);

        choose(settings, R.string.lbl_option_x_axis_type, 1);
        // Changing the X-axis type to index 1 shows a warning, which is dismissed with its
        // negative button.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_option_x_axis_type_warning), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // the same choice again changes nothing, so no warning
        choose(settings, R.string.lbl_option_x_axis_type, 1);
        // The latest dialog is now the closed choice list, so no warning was shown for the
        // repeated choice.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        SharedPreferences stored = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Each option is stored as the chosen index under a key equal to the row's label text,
        // with -1 marking a missing key.
        assertEquals(1, stored.getInt(app.getString(R.string.lbl_option_x_axis_type), -1));
        // Each pair holds a row label and the item index to choose.
        int[][] choices = {{R.string.lbl_option_map_size, 2}, {R.string.lbl_option_delete_data_after_downloading, 1},
                {R.string.lbl_option_speed, 1}, {R.string.lbl_option_temperature, 1}, {R.string.lbl_option_capacity, 1}};
        for (int[] choice : choices) {
            choose(settings, choice[0], choice[1]);
            assertEquals(choice[1], stored.getInt(app.getString(choice[0]), -1));
        }
        // Speed index 1 shows "mph, mile".
        assertEquals("mph, mile", shown(list, app.getString(R.string.lbl_option_speed)));

        // the next start reads them: the settings list and the graph labels show them
        TestSupport.newProcess();
        list = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.listview);
        assertEquals("Time", shown(list, app.getString(R.string.lbl_option_x_axis_type)));
        assertEquals("S", shown(list, app.getString(R.string.lbl_option_map_size)));
        assertEquals("false", shown(list, app.getString(R.string.lbl_option_delete_data_after_downloading)));
        assertEquals("mph, mile", shown(list, app.getString(R.string.lbl_option_speed)));
        assertEquals("\u00B0F", shown(list, app.getString(R.string.lbl_option_temperature)));
        assertEquals("gal", shown(list, app.getString(R.string.lbl_option_capacity)));

        // GraphSettingActivity uses its own ids (listView, firstTextView), unlike the settings
        // list.
        ListView graphList = Robolectric.buildActivity(GraphSettingActivity.class).setup().get().findViewById(R.id.listView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < graphList.getAdapter().getCount(); i++) {
            View view = graphList.getAdapter().getView(i, null, graphList);
            labels.add(((TextView) view.findViewById(R.id.firstTextView)).getText().toString());
        }
        // The graph labels are format strings filled with the chosen units, so they change with
        // the speed, temperature and capacity choices.
        assertTrue(labels.contains(app.getString(R.string.lbl_graph_gps_speed, "mph")));
        assertTrue(labels.contains(app.getString(R.string.lbl_graph_water_temperature, "\u00B0F")));
        assertTrue(labels.contains(app.getString(R.string.lbl_graph_injection, "gal")));
    }

    @Test
    public void theHelpRowsOpenTheTutorialTheTermsToReadAndThePrivacyPolicy() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        Intent tutorial = tap(settings, app.getString(R.string.lbl_option_tutorial));
        Toolbar title = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get().findViewById(R.id.toolbar);
        // The tutorial opened from settings starts on its first page title.
        assertEquals(app.getString(R.string.tutorial_title_1), title.getTitle().toString());

        Intent termsIntent = tap(settings, app.getString(R.string.lbl_option_terms_of_use));
        TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class, termsIntent).setup().get();
        // Opened from settings, the terms screen hides its footer and only lists the text. Leaving
        // by Home stores no agreement key.
        assertEquals(View.GONE, terms.findViewById(R.id.footer).getVisibility());
        assertTrue(((ListView) terms.findViewById(R.id.listView)).getAdapter().getCount() > 0);
        shadowOf(terms).clickMenuItem(android.R.id.home);
        assertTrue(terms.isFinishing());
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).contains(app.getString(R.string.lbl_option_terms_of_use)));

        Intent privacy = tap(settings, app.getString(R.string.lbl_option_privacy_policy));
        // The privacy policy row fires an ACTION_VIEW intent with the policy URL instead of
        // starting an app screen.
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://company.example/privacy/", privacy.getDataString());
        // Nothing else was started after the viewer intent.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void theAutolapRowLeadsToTheLinesAndTheEditorStopsAtThePlayServicesCheck() {
        // The editor is reached with location permissions already granted, so the run stops at the
        // Play services check rather than a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The stored line has A point 35.1/139.1, B point 35.2/139.2 and centre 35.15/139.15; the
        // last assertion checks 35.1 again.
        AutoLapDataManager.save(new AutoLapData("Home", "2024-05-01 10:00:00", 35.1, 139.1, 35.2, 139.2, 35.15, 139.15, 15f));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Intent linesIntent = tap(settings, app.getString(R.string.lbl_option_autolap_setting));
        AutolapSettingActivity lines = Robolectric.buildActivity(AutolapSettingActivity.class, linesIntent).setup().get();
        assertEquals("Home", ((SimpleListData) ((ListView) lines.findViewById(R.id.listview)).getAdapter().getItem(0)).getFirstText());

        // a tap edits the line in the editor, which needs Play services for its map
        tap(lines, "Home");
        // The editor is started for a result, with the tapped line passed whole as a serializable
        // extra.
        ShadowActivity.IntentForResult edit = shadowOf(lines).getNextStartedActivityForResult();
        assertEquals("Home", ((AutoLapData) edit.intent.getSerializableExtra(AutolapEditorActivity.PARAM_AUTOLAP_DATA)).getFileNameStr());
        AutolapEditorActivity editor = Robolectric.buildActivity(AutolapEditorActivity.class, edit.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The test environment has no Play services, so the editor shows the error dialog fragment
        // and hides its info panel and map.
        DialogFragment error = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog");
        assertTrue(error.getDialog().isShowing());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.infoLayout).getVisibility());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.map).getVisibility());

        // without the map there is no line to return: the list keeps the line as it was
        error.getDialog().cancel();
        editor.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(editor.isFinishing());
        // The editor's result is fed back to the list by hand so the list runs its result
        // handling.
        shadowOf(lines).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        // A cancelled editor returns RESULT_CANCELED, and the stored line keeps its original A
        // point latitude.
        assertEquals(35.1, AutoLapDataManager.loadFileList().get(0).getAPointLat(), 0);
    }
}
