package com.dalratix.jp.dataviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;

import com.dalratix.jp.dataviewer.app.AppApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AINSettingActivityTest {

    /** Enters the text into the row's input dialog and presses OK. */
    static void enter(AINSettingActivity activity, int row, String text) {
        ListView list = activity.findViewById(R.id.listview);
        shadowOf(list).performItemClick(row);
        TestSupport.enter(text);
    }

    @Test
    public void anEnteredValueIsStoredAsTheChannelsJsonThatTheAppReadsAtStart() throws Exception {
        AINSettingActivity activity = Robolectric.buildActivity(AINSettingActivity.class).setup().get();

        // rows: AIN1 header, factor, offset, min, max, AIN2 header, factor, ...
        enter(activity, 6, "2.5");
        enter(activity, 9, "-");

        AppApplication app = (AppApplication) activity.getApplication();
        assertEquals(2.5, app.getSettingData().getAinFactor(1), 0);
        JSONObject stored = new JSONObject(app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString(app.getString(R.string.lbl_preference_ain2_new_setting), null));
        assertEquals("2.5", stored.getString("Factor"));
        assertEquals("0.0", stored.getString("Offset"));
        // text that is no number leaves the value
        assertEquals("5.0", stored.getString("Max Y-axis"));
    }
}
