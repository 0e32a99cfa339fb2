/*
 * Drives SettingActivity's connection prompt toward the logger. Pressing the Wi-Fi settings button
 * starts the system Wi-Fi settings screen. A stored user SSID is then matched by the emulated
 * connected network. The test waits until the polling starts DownLoadActivity and
 * NetworkConnection.run is false.
 */
package com.dalratix.jp.dataviewer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.dalratix.jp.dataviewer.DownLoadActivity;
import com.dalratix.jp.dataviewer.SettingActivity;
import com.dalratix.jp.dataviewer.TestSupport;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.model.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerConnectionCheckTest {

    @Test
    public void theWifiPromptPollsUntilTheLoggersNetworkIsThereThenOpensTheDownloadScreen() throws Exception {
        // setup() takes the activity through create, start and resume before the prompt is shown.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.changeConnectionDialog(activity, NetworkConnection.TO_LOGGER, null);

        // "Wi-Fi settings" in the prompt
        activity.onNegativeClick();
        // getNextStartedActivity removes the intent it returns, so the later check sees only what
        // the polling starts.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The SSID stored in the application's user data must equal the name of the network
        // connected below for the polling to succeed.
        UserData user = new UserData();
        user.setSsid("Pit Wi-Fi");
        ((AppApplication) activity.getApplication()).getUserData().add(user);
        TestSupport.connectWifi("Pit Wi-Fi");

        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(DownLoadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The polling flag is cleared once the download screen has been opened.
        assertFalse(NetworkConnection.run);
    }
}
