package com.dalratix.jp.dataviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.db.HistoryDBAdapter;
import com.dalratix.jp.dataviewer.db.MasterDBAdapter;
import com.dalratix.jp.dataviewer.db.SelectedLapDBAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import logger.LoggerStandIn;

/**
 * Robolectric gives each test a new application, but the app's own static singletons live on in
 * the sandbox. A test that relies on them starts with {@link #resetSingletons()} so that it sees
 * what a fresh process would see.
 */
public final class TestSupport {

    /** The companion setting app's package. */
    public static final String COMPANION = "com.dalratix.yrcsettingtool";

    private TestSupport() {
    }

    public static void resetSingletons() {
        setStatic(MasterDBAdapter.class, "sInstance", null);
        setStatic(HistoryDBAdapter.class, "sInstance", null);
        setStatic(SelectedLapDBAdapter.class, "sInstance", null);
        setStatic(SensorsRecordIF.class, "listeners", new ArrayList<>());
        // the file provider keeps the folders of the first test that shared a file
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * The app started again in a new process: new singletons and a new application, whose onCreate
     * reads what the last one stored. Screens built after this run in the new application.
     */
    public static AppApplication newProcess() {
        resetSingletons();
        AppApplication app = new AppApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        RuntimeEnvironment.application = app;
        app.onCreate();
        return app;
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the logger stand-in on this machine with the folder as its /logs/, and sets the
     * address setting to it as the settings screen does.
     */
    public static LoggerStandIn startLogger(File folder) throws IOException {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(app.getString(R.string.lbl_option_ip_address), "127.0.0.1").commit();
        app.getSettingData().setIpAddress("127.0.0.1");
        return LoggerStandIn.start(folder);
    }

    /** The phone is on the Wi-Fi network with this name. */
    public static void connectWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Installs the companion setting app in this version with its launcher activity, which it returns. */
    public static ComponentName installCompanion(int versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = COMPANION;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(COMPANION, COMPANION + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    /** The next intent that the app starts with this action or activity class name; those before it are passed over. */
    public static Intent started(String what) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (what.equals(next.getAction()) || next.getComponent() != null && what.equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Draws the view as the display does, into a bitmap of its size. */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The dialog on top, once the main looper has run. */
    public static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the button of the dialog on top. */
    public static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the field of the dialog on top and presses OK. */
    public static void enter(String text) {
        ((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText(text);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Lets the main looper run until done holds: the app's HTTP and file work runs on its own
     * threads in real time and posts its results to the main looper.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Lets the main looper run until no other thread has run the app's code for three checks in a
     * row: the screens load on threads of their own, and what these post must be seen by the test
     * and reach no later test.
     */
    public static void settle() throws InterruptedException {
        int[] quiet = {0};
        await(() -> {
            boolean busy = Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey() != Thread.currentThread()
                    && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.dalratix")));
            quiet[0] = busy ? 0 : quiet[0] + 1;
            return quiet[0] >= 3;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }
}
