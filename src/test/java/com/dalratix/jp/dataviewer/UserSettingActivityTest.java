/*
 * Tests the user list screen and its detail screen: adding, editing and deleting users, the rules
 * a save must meet, and keeping state across a device turn and a new process. The test drives both
 * screens itself. detail() takes the intent the list started for a result and builds the detail
 * screen from a parcel copy of it. up() presses Up and, if the detail screen finished, hands its
 * result back to the list under the kept request. Results are checked on screen and in the "users"
 * preferences, which hold a count plus per-index keys such as ssid0 and name0, and picked images
 * are served by a content provider registered as "media".
 */
package com.dalratix.jp.dataviewer;

import static com.dalratix.jp.dataviewer.SettingActivityTest.row;
import static com.dalratix.jp.dataviewer.SettingActivityTest.shown;
import static com.dalratix.jp.dataviewer.SettingActivityTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.model.UserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserSettingActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Read directly to check what the screens stored.
     */
    private final SharedPreferences users = app.getSharedPreferences("users", Context.MODE_PRIVATE);
    /**
     * The last intent the list started for a result; up() returns the detail screen's result
     * against it.
     */
    private Intent request;

    /** The media provider's part for a picked image: its file in the _data column. */
    public static class PickedImages extends ContentProvider {
        /**
         * Set before the provider is created; each query answers this one path.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row whose first requested column holds the path, whatever the URI or selection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // granted at the first start's prompt
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tapping a labelled field opens a text dialog, which enter fills and confirms with OK.
     */
    private void type(Activity detail, int label, String text) {
        tap(detail, app.getString(label));
        TestSupport.enter(text);
    }

    private static void longPress(ListView list, int position) {
        // The listener is called directly with no view and the position as id; idling then shows
        // any dialog it posts.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    /** An intent as the other screen gets it from the system: a copy of the sent one. */
    private static Intent delivered(Intent intent) {
        // Null when the detail screen set no result intent.
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start before reading, or the copy would read past the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** The detail screen that the list started. */
    private UserSettingDetailActivity detail(UserSettingActivity list) {
        request = shadowOf(list).getNextStartedActivityForResult().intent;
        // Fails here if the list started some other screen.
        assertEquals(UserSettingDetailActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(UserSettingDetailActivity.class, delivered(request)).setup().get();
    }

    /** Up on the detail screen; when it closes, the list gets its result. */
    private void up(UserSettingDetailActivity detail, UserSettingActivity list) {
        shadowOf(detail).clickMenuItem(android.R.id.home);
        idle();
        // A refused save keeps the detail screen open with a dialog, and then no result goes to
        // the list.
        if (detail.isFinishing()) {
            shadowOf(list).receiveResult(request, shadowOf(detail).getResultCode(), delivered(shadowOf(detail).getResultIntent()));
        }
    }

    private static Bitmap imageOf(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        // Expects the row's image to be a BitmapDrawable, as a loaded picture is.
        return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    @Test
    public void aUserIsAddedEditedAndDeletedAndTheNextStartReadsThem() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Intent open = tap(settings, app.getString(R.string.lbl_option_user_setting));
        UserSettingActivity list = Robolectric.buildActivity(UserSettingActivity.class, open).setup().get();
        ListView rows = list.findViewById(R.id.userlist);
        assertEquals(0, rows.getAdapter().getCount());

        // add: SSID, name and comment typed in, an image picked
        shadowOf(list).clickMenuItem(0);
        UserSettingDetailActivity detail = detail(list);
        // The spaces around the SSID are dropped on save, as the row check shows "Team Net".
        type(detail, R.string.lbl_ssid, " Team Net ");
        type(detail, R.string.lbl_user_name, "Rider");
        type(detail, R.string.lbl_user_comment, "Track days");
        File picked = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 7 by 5 PNG, so width 7 in the row proves the stored picture is what is shown.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PickedImages.path = picked.getPath();
        // The authority "media" matches the host of the URI handed back below.
        Robolectric.buildContentProvider(PickedImages.class).create("media");
        Intent pick = tap(detail, app.getString(R.string.lbl_user_image));
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Answers the picker as the system would; the screen resolves the URI through PickedImages
        // to the file.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/41")));
        up(detail, list);

        // the row: SSID, name, comment and the picked image
        View shownRow = rows.getAdapter().getView(0, null, rows);
        assertEquals("Team Net", ((TextView) shownRow.findViewById(R.id.first_text)).getText().toString());
        assertEquals("Rider", ((TextView) shownRow.findViewById(R.id.second_text)).getText().toString());
        assertEquals("Track days", ((TextView) shownRow.findViewById(R.id.third_text)).getText().toString());
        assertEquals(7, imageOf(rows, 0).getWidth());
        assertEquals(1, users.getInt("count", 0));
        assertEquals("Team Net", users.getString("ssid0", null));
        assertEquals("Track days", users.getString("comment0", null));
        File stored = new File(users.getString("imageUri0", null));
        assertEquals(app.getFilesDir(), stored.getParentFile());
        // The app keeps its own byte-for-byte copy in its files folder, not a link to the picked
        // file.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(stored.toPath()));

        // edit: the SSID picked from the Wi-Fi scan, the image removed
        shadowOf(rows).performItemClick(0);
        detail = detail(list);
        WifiManager wifi = (WifiManager) detail.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("", "00:00:00:00:00:01", "", -40, 2412),
                ShadowScanResult.newInstance("Logger 7", "00:00:00:00:00:02", "", -50, 2437)));
        ListView fields = detail.findViewById(R.id.listview);
        // A long press on the SSID row opens the scan list instead of the text dialog.
        longPress(fields, row(fields, app.getString(R.string.lbl_ssid)));
        AlertDialog scan = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, shadowOf(scan).getItems().length);
        shadowOf(scan).clickOnItem(0);
        idle();
        assertEquals("Logger 7", shown(fields, app.getString(R.string.lbl_ssid)));
        longPress(fields, row(fields, app.getString(R.string.lbl_user_image)));
        // A long press on the image row asks to remove the image; yes removes it.
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        up(detail, list);

        assertEquals("Rider", shown(rows, "Logger 7"));
        // Removal leaves an empty string, not a missing key, and deletes the stored copy.
        assertEquals("", users.getString("imageUri0", null));
        assertFalse(stored.exists());

        // the next start reads the user
        AppApplication next = TestSupport.newProcess();
        // onCreate of the new application reads the user from the preferences.
        assertEquals("Logger 7", next.getUserData().get(0).getSsid());
        list = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        rows = list.findViewById(R.id.userlist);
        assertEquals("Rider", shown(rows, "Logger 7"));

        // delete: a long press, then yes
        longPress(rows, 0);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(0, users.getInt("count", -1));
        // The delete reaches the application's own user list, not only the screen.
        assertTrue(next.getUserData().isEmpty());
    }

    /**
     * The save is refused: Up leaves the screen open with a message dialog, which is then closed
     * with OK.
     */
    private void assertRefused(UserSettingDetailActivity detail, UserSettingActivity list, int message) {
        up(detail, list);
        assertFalse(detail.isFinishing());
        assertEquals(app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void atMostTenUsersAndEachNeedsANameAndItsOwnSsid() {
        // Ten users are written straight to the preferences, then a new process reads them.
        SharedPreferences.Editor stored = users.edit().putInt("count", 10);
        for (int i = 0; i < 10; i++) {
            stored.putString("ssid" + i, "Net" + i).putString("name" + i, "Rider" + i);
        }
        stored.commit();
        TestSupport.newProcess();
        UserSettingActivity list = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        idle();
        ListView rows = list.findViewById(R.id.userlist);
        MenuItem add = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(0);
        assertEquals(10, rows.getAdapter().getCount());
        // At ten users the add item is disabled.
        assertFalse(add.isEnabled());

        // an edit may keep the user's own SSID, not another user's
        shadowOf(rows).performItemClick(1);
        UserSettingDetailActivity detail = detail(list);
        // Row 1 is Net1, so Net0 belongs to another user and is refused; its own Net1 is accepted.
        type(detail, R.string.lbl_ssid, "Net0");
        assertRefused(detail, list, R.string.msg_user_edit_add_same_ssid);
        type(detail, R.string.lbl_ssid, "Net1");
        type(detail, R.string.lbl_user_name, "");
        assertRefused(detail, list, R.string.msg_user_edit_add_user_name);
        type(detail, R.string.lbl_user_name, "Renamed");
        up(detail, list);
        assertEquals("Renamed", users.getString("name1", null));

        // after a delete, a user can be added again
        longPress(rows, 9);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(add.isEnabled());
        shadowOf(list).clickMenuItem(0);
        detail = detail(list);
        type(detail, R.string.lbl_user_name, "New");
        // A new user needs an SSID; "Net2" is still taken by the user in row 2.
        assertRefused(detail, list, R.string.msg_user_edit_add_user_ssid);
        type(detail, R.string.lbl_ssid, "Net2");
        assertRefused(detail, list, R.string.msg_user_edit_add_same_ssid);

        // a new user left empty is dropped
        shadowOf(list).clickMenuItem(0);
        detail = detail(list);
        up(detail, list);
        assertTrue(detail.isFinishing());
        // Neither the refused user nor the empty one was stored, so the count stays nine.
        assertEquals(9, users.getInt("count", 0));
        assertEquals(9, rows.getAdapter().getCount());
    }

    @Test
    public void aTurnOfTheDeviceKeepsOneFirstUserScreenAndARemovedImage() throws Exception {
        // the first user, as the download screen asks for it: one detail screen, also after a turn
        Intent first = new Intent(app, UserSettingActivity.class).putExtra("DATA", new UserData("Team Net", app.getString(R.string.lbl_unknown), null, ""));
        ActivityController<UserSettingActivity> list = Robolectric.buildActivity(UserSettingActivity.class, first).setup();
        UserSettingDetailActivity detail = detail(list.get());
        list.recreate();
        // The recreated list starts no second detail screen for the same first user.
        assertNull(shadowOf(list.get()).getNextStartedActivityForResult());
        type(detail, R.string.lbl_user_name, "Rider");
        // The result goes to the recreated list, which closes once the first user is saved.
        up(detail, list.get());
        assertEquals("Rider", users.getString("name0", null));
        assertTrue(list.get().isFinishing());

        // the user's image removed, then a turn before the edit is saved
        File stored = new File(app.getFilesDir(), "20240501100000.png");
        try (FileOutputStream out = new FileOutputStream(stored)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Points user 0 at a stored image; the new process then reads it with the user.
        users.edit().putString("imageUri0", stored.getPath()).commit();
        TestSupport.newProcess();
        UserSettingActivity again = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        shadowOf((ListView) again.findViewById(R.id.userlist)).performItemClick(0);
        request = shadowOf(again).getNextStartedActivityForResult().intent;
        // Built by controller, not by detail(), so the detail screen itself can be recreated.
        ActivityController<UserSettingDetailActivity> edit = Robolectric.buildActivity(UserSettingDetailActivity.class, delivered(request)).setup();
        ListView fields = edit.get().findViewById(R.id.listview);
        longPress(fields, row(fields, app.getString(R.string.lbl_user_image)));
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        // The removal was made before the turn and must still be there when Up saves.
        edit.recreate();
        up(edit.get(), again);
        assertEquals("", users.getString("imageUri0", null));
        assertFalse(stored.exists());
    }
}
