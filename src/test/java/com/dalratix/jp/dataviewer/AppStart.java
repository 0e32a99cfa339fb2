package com.dalratix.jp.dataviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app under Robolectric the way Android starts it from the manifest, and plays the
 * host's part from there: the application and the process-lifecycle provider, the launcher
 * activity found through the manifest, then the main looper runs and every activity the app starts
 * is created and shown on top of the last one, which is paused and stopped, or destroyed when it
 * has finished. A permission request is answered as a new user does, by granting it. It prints each
 * activity that it reaches and writes the last screen to target/app-start.png.
 *
 * <pre>mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false</pre>
 *
 * The name matches none of surefire's test patterns, so the normal test run leaves it out; the
 * start tests drive the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final Duration STEP = Duration.ofMillis(100);
    /** Steps with nothing to do before the app counts as waiting for the user. */
    private static final int QUIET_STEPS = 30;
    private static final int MAX_STEPS = 600;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void start() throws Exception {
        launch();
        run();
        System.out.println("Last screen: " + top().getClass().getSimpleName() + ", drawn to " + writeScreen("app-start.png"));
    }

    /** The home screen's part: the launcher activity of the manifest, in a new task. */
    public Activity launch() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        show(main.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return top();
    }

    /** Lets the app go on by itself until it waits for the user; returns the screen on top. */
    public Activity run() throws InterruptedException {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        int quiet = 0;
        for (int step = 0; step < MAX_STEPS && quiet < QUIET_STEPS && !stack.isEmpty(); step++) {
            looper.idleFor(STEP);
            // the app's own threads run in real time
            Thread.sleep(20);
            boolean acted = hostStep();
            // a task due later than the quiet time, such as a scroll bar's fade, is not the app going on
            long next = looper.getNextScheduledTaskTime().toMillis();
            boolean due = next > 0 && next - SystemClock.uptimeMillis() <= QUIET_STEPS * STEP.toMillis();
            quiet = acted || due ? 0 : quiet + 1;
        }
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Draws the top screen's window into a PNG under target/. */
    public File writeScreen(String name) throws Exception {
        Bitmap bitmap = TestSupport.draw(top().getWindow().getDecorView());
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private boolean hostStep() {
        boolean acted = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            show(next);
            acted = true;
        }
        // finish(): a finished screen goes; when it was on top, the one below comes back
        ActivityController<? extends Activity> before = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean topFinished = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                if (controller == before) {
                    controller.pause().stop();
                    topFinished = true;
                }
                controller.destroy();
                stack.remove(i);
                acted = true;
            }
        }
        if (topFinished && stack.isEmpty()) {
            System.out.println("The app has closed.");
        } else if (topFinished) {
            stack.get(stack.size() - 1).restart().resume();
            System.out.println("Activity: " + top().getClass().getSimpleName() + " (back)");
        }
        return acted;
    }

    /** The permission dialog: it covers the activity and answers "allow" for each permission. */
    private void answerPermissionRequest(ActivityController<? extends Activity> controller) {
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        System.out.println("Permission request granted: " + Arrays.toString(request.requestedPermissions));
        controller.pause();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
    }

    private void show(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            answerPermissionRequest(stack.get(stack.size() - 1));
            return;
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            System.out.println("Not an activity of this app, not shown: " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            previous.pause();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
        System.out.println("Activity: " + type.getSimpleName());
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                stack.remove(previous);
            }
        }
    }
}
