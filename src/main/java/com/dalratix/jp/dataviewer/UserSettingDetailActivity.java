/*
 * Edits one user entry as a four-row list of SSID, name, image and comment, and hands the edited
 * entry back through the activity result. Taps on the text rows open a text dialog. A tap on the
 * image row launches an image picker. Long presses offer image removal or a choice from scanned
 * Wi-Fi SSIDs. The shared field showDialogId records which row the open dialog edits, and
 * onPositiveClick uses it to pick the field to change. On back or Up, the entry is validated, the
 * old image file is deleted if flagged, and the newly picked image is copied into app storage
 * before the result is set.
 */
package com.dalratix.jp.dataviewer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.adapter.SimpleListDetailAdapter;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.listener.DialogListener;
import com.dalratix.jp.dataviewer.model.SimpleListData;
import com.dalratix.jp.dataviewer.model.UserData;
import com.dalratix.jp.dataviewer.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserSettingDetailActivity extends AppCompatActivity implements DialogListener {
    public static final String PARA_POSITION = "POSITION";
    public static final String PARA_DATA = "DATA";

    /**
     * Also the fallback for a missing PARA_POSITION extra, and the marker for a failed back-press
     * validation, which makes onPositiveClick ignore the error dialog's OK.
     */
    private static final int ID_ERROR = -1;        //セルにないID
    private static final int ID_SSID = 0;          //リストのセルID
    private static final int ID_NAME = 1;
    private static final int ID_IMAGE = 2;
    private static final int ID_COMMENT = 3;

    private static final String BUNDLE_KEY_SSID = "BUNDLE_KEY_SSID";
    private static final String BUNDLE_KEY_NAME = "BUNDLE_KEY_NAME";
    private static final String BUNDLE_KEY_IMAGE = "BUNDLE_KEY_IMAGE";
    private static final String BUNDLE_KEY_COMMENT = "BUNDLE_KEY_COMMENT";
    private static final String BUNDLE_KEY_DELETE = "BUNDLE_KEY_DELETE";

    private static final int MENU_SAVE = 0;
    /**
     * Matched in onActivityResult to recognise the picker's reply.
     */
    private static final int REQUEST_PICK_IMAGE = 4;

    /**
     * False when the Intent has extras; this selects the dialog title and how the duplicate-SSID
     * check treats the entry's own list position.
     */
    private boolean isNew = true;
    /**
     * Set when a stored non-default image is replaced or removed; imageDelete acts on it only at
     * save time, and it survives recreation through the Bundle.
     */
    private boolean isDelete = false;
    private ListView userList;
    private UserData user;
    /**
     * Snapshot taken after any Bundle restore; treasureEventEdit compares against it to find which
     * fields changed.
     */
    private UserData prevUser;

    /**
     * Index of the entry in the application's user list; it is skipped in the duplicate-SSID check
     * and returned with the result.
     */
    private int clickPosition = 0;
    private Drawable image = null;
    /**
     * Path of the image currently chosen for display; null or empty means no custom image, which
     * is what shouldSave and the long-press removal check test.
     */
    private String imagePath = null;

    private SimpleListDetailAdapter listAdapter;
    /**
     * Cell ID of the row whose dialog is open, written just before each dialog is shown.
     */
    private int showDialogId;

    /**
     * Builds 14-digit timestamp file names for copied images; Locale.US keeps the digits ASCII.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both permissions are required; returning right after finish keeps the layout and
        // listeners from being set up.
        if (!Utility.storagePermissionIsGranted(this) || !Utility.locationPermissionIsGranted(this)) {
            finish();
            return;
        }

        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // When the first restored fragment is an AlertDialogFragment, the back stack is popped
        // before the layout is built.
        if (fragments != null && fragments.size() > 0 && fragments.get(0) instanceof AlertDialogFragment) {
            manager.popBackStack();
        }

        setContentView(R.layout.user_setting_detail_activity);

        Toolbar toolBar = findViewById(R.id.toolbar);
        toolBar.setTitle("");
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Extras are present only when an existing entry is opened for editing.
        if (getIntent().getExtras() != null) {
            // 既存データの場合はUserDataがIntentに含まれている
            isNew = false;
            clickPosition = getIntent().getIntExtra(PARA_POSITION, ID_ERROR);
            user = (UserData)getIntent().getSerializableExtra(PARA_DATA);
            if (user.isDefaultImg()) {
                image = getResources().getDrawable(R.drawable.icon_default_user);
            } else {
                // 既存データに画像設定していた場合はそのパスから読み込む
                imagePath = user.getImageUri();
                // createFromPath returns null when the file is missing or cannot be decoded, so
                // the default icon is used instead.
                image = Drawable.createFromPath(imagePath);
                if (image == null) {
                    image = getResources().getDrawable(R.drawable.icon_default_user);
                }
            }
        } else {
            isNew = true;
            image = getResources().getDrawable(R.drawable.icon_default_user);
            user = new UserData();
        }

        // Activity復帰するときはBundleから復元
        if (savedInstanceState != null) {
            // Restored values override those from the Intent; each default argument keeps the
            // current value when its key is absent.
            user.setSsid(savedInstanceState.getString(BUNDLE_KEY_SSID, user.getSsid()));
            user.setName(savedInstanceState.getString(BUNDLE_KEY_NAME, user.getName()));
            user.setComment(savedInstanceState.getString(BUNDLE_KEY_COMMENT, user.getComment()));
            // A removed image was saved as null, so the stored URI must not stand in for it.
            imagePath = savedInstanceState.getString(BUNDLE_KEY_IMAGE);
            isDelete = savedInstanceState.getBoolean(BUNDLE_KEY_DELETE);
            image = Drawable.createFromPath(imagePath);
            if (image == null) {
                image = getResources().getDrawable(R.drawable.icon_default_user);
            }
        }

        userList = findViewById(R.id.listview);
        // Every later change rebuilds all four rows through setSettingData and calls
        // notifyDataSetChanged, rather than patching one row.
        listAdapter = new SimpleListDetailAdapter(this, 0, setSettingData());
        userList.setAdapter(listAdapter);
        userList.setOnItemClickListener(settingListener());
        userList.setOnItemLongClickListener(settingLongListener());

        // 変更前のユーザデータの保持
        prevUser = new UserData(user.getSsid(), user.getName(), user.getImageUri(), user.getComment());

        // ディスパッチャへコールバックを登録
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // バックキーがクリックされたときの処理
                if (shouldSave()) {
                    // Checks run in order: empty SSID, empty name, then duplicate SSID. The first
                    // failure sets showDialogId to ID_ERROR and picks the message.
                    String ssid = user.getSsid();
                    String name = user.getName();
                    String dialogTitle = isNew ? getString(R.string.lbl_user_edit_add_user):getString(R.string.lbl_user_edit_update_user);
                    String dialogMessage = null;
                    showDialogId = ID_SSID;
                    if (ssid == null || ssid.isEmpty()) {
                        showDialogId = ID_ERROR;
                        dialogMessage = getString(R.string.msg_user_edit_add_user_ssid);
                    } else if (name == null || name.isEmpty()) {
                        showDialogId = ID_ERROR;
                        dialogMessage = getString(R.string.msg_user_edit_add_user_name);
                    } else {
                        AppApplication application = (AppApplication) getApplication();
                        ArrayList<UserData> allUser;
                        allUser = application.getUserData();

                        // 登録時
                        if (isNew) {
                            // A new entry conflicts with any existing entry that has the same
                            // SSID.
                            for (int i = 0; i < allUser.size(); i++) {
                                if (ssid.equals(allUser.get(i).getSsid())) {
                                    showDialogId = ID_ERROR;
                                    dialogMessage = getString(R.string.msg_user_edit_add_same_ssid);
                                    break;
                                }
                            }
                        } else {
                            // 編集時
                            for (int i = 0; i < allUser.size(); i++) {
                                // Skipping the entry's own index lets an edit keep its SSID. For
                                // example, editing position 2 with an unchanged SSID skips i == 2
                                // and finds no clash.
                                if (i != clickPosition) {
                                    if (ssid.equals(allUser.get(i).getSsid())) {
                                        showDialogId = ID_ERROR;
                                        dialogMessage = getString(R.string.msg_user_edit_add_same_ssid);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (showDialogId == ID_ERROR) {
                        // ssid, nameは必須のためエラー表示
                        AlertDialogFragment fragment = AlertDialogFragment.newDialog(dialogTitle, dialogMessage, getString(R.string.btn_ok), null);
                        fragment.setDialogListener(UserSettingDetailActivity.this);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(fragment, null);
                        ft.commitAllowingStateLoss();
                    } else {
                        // Deletion must come first. imageDelete removes the file named by the
                        // user's current URI and clears it, and imageCopy then sets the new URI.
                        // In the reverse order the fresh copy would be deleted.
                        imageDelete();
                        imageCopy();
                        // The caller receives the list position and the whole edited entry.
                        Intent intent = new Intent(getApplication(), UserSettingActivity.class);
                        intent.putExtra(PARA_POSITION, clickPosition);
                        intent.putExtra(PARA_DATA, user);
                        setResult(RESULT_OK, intent);
                        treasureEventEdit();
                        finish();
                    }
                } else {
                    // ssid, nameは空で画像、コメントも変更無しでundo
                    finish();
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, including returns from the image picker.
        TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.CCU_INFO_EDIT, TreasureEvent.Event.START);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(BUNDLE_KEY_SSID, user.getSsid());
        outState.putString(BUNDLE_KEY_NAME, user.getName());
        outState.putString(BUNDLE_KEY_COMMENT, user.getComment());
        // imagePath is stored as is, even when null after a removal, so onCreate can restore the
        // removal.
        outState.putString(BUNDLE_KEY_IMAGE, imagePath);
        outState.putBoolean(BUNDLE_KEY_DELETE, isDelete);
    }

    /**
     * Rows come in a fixed order, and each carries a cell ID, so click handlers identify rows by
     * ID, not position.
     */
    private List<SimpleListData> setSettingData() {
        List<SimpleListData> dataList = new ArrayList<>();
        dataList.add(createDetails(ID_SSID, getString(R.string.lbl_ssid), user.getSsid()));
        dataList.add(createDetails(ID_NAME, getString(R.string.lbl_user_name), user.getName()));
        dataList.add(createDetails(ID_IMAGE, getString(R.string.lbl_user_image), null));
        dataList.add(createDetails(ID_COMMENT, getString(R.string.lbl_user_comment), user.getComment()));

        return dataList;
    }

    private SimpleListData createDetails(int cellId, String settingTitle, String settingValue) {
        SimpleListData listData = new SimpleListData();
        listData.setCellId(cellId);
        listData.setFirstText(settingTitle);
        // The image row shows the current drawable instead of a second line of text.
        if (cellId == ID_IMAGE) {
            listData.setImage(image);
        } else {
            listData.setSecondText(settingValue);
        }
        return listData;
    }

    private AdapterView.OnItemClickListener settingListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SimpleListData data = (SimpleListData)adapterView.getAdapter().getItem(i);
                if (data.getCellId() != ID_IMAGE) {
                    // Must be set before the dialog is shown, because onPositiveClick reads it to
                    // decide which field to update.
                    showDialogId =  data.getCellId();
                    showDialogFragment(data.getCellId());
                } else {
                    // 画像選択ダイアログ
                    Intent intent;
                    // Below API 33 the generic pick action is used; from API 33 the system photo
                    // picker is used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        intent = new Intent(Intent.ACTION_PICK);
                    } else {
                        intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    }
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                }
            }
        };
    }

    private AdapterView.OnItemLongClickListener settingLongListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                SimpleListData data = (SimpleListData)parent.getAdapter().getItem(position);
                showDialogId = data.getCellId();
                // Removal is offered only when a custom image path is set; long presses on the
                // name and comment rows do nothing.
                if (showDialogId == ID_IMAGE) {
                    if ((imagePath != null) && (!imagePath.isEmpty())) {
                        showDialogFragment(showDialogId);
                    }
                } else if (showDialogId == ID_SSID) {
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    // SSIDs come from the last Wi-Fi scan results and are offered only while Wi-Fi
                    // is enabled. Empty SSIDs are dropped, and nothing is shown when none remain.
                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        List<ScanResult> results = wifiManager.getScanResults();
                        ArrayList<String> ssidList = new ArrayList<String>();
                        for (int i = 0; i < results.size(); i++) {
                            if (!results.get(i).SSID.isEmpty()) {
                                ssidList.add(results.get(i).SSID);
                            }
                        }
                        if (ssidList.size() > 0) {
                            String[] ssids = new String[ssidList.size()];
                            int selectedId = 0;
                            for (int i = 0; i < ssidList.size(); i++) {
                                String ssid = ssidList.get(i);
                                ssids[i] = ssid;
                                // 既に登録済みのssidがあったら、初期選択として表示
                                if (ssid.equals(user.getSsid())) {
                                    selectedId = i;
                                }
                            }
                            AlertDialogFragment fragment = AlertDialogFragment.newDialogList("", ssids, selectedId, getString(R.string.btn_cancel));
                            // The choice is handled by its own listener, not by onPositiveClick,
                            // so showDialogId does not matter here; the value is trimmed like
                            // typed SSIDs.
                            fragment.setDialogListener(new DialogListener() {
                                @Override
                                public void onPositiveClick(int clickId, String strValue) {
                                    user.setSsid(strValue.trim());
                                    listAdapter.setSimplelist(setSettingData());
                                    listAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            });
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.add(fragment, null);
                            ft.commitAllowingStateLoss();
                        }
                    }
                }

                // Returning true consumes the long press, so the normal click handler does not
                // also fire.
                return true;
            }
        };
    }

    private void showDialogFragment(int clickId) {
        AlertDialogFragment fragment = null;

        if (clickId != ID_IMAGE) {
            // SSID、名前とコメントを設定
            fragment = AlertDialogFragment.newDialogText("", getSettingText(clickId), getString(R.string.btn_ok), getString(R.string.btn_cancel));
            fragment.setDialogListener(this);
        } else {
            // 画像削除確認
            fragment = AlertDialogFragment.newDialog(getString(R.string.lbl_delete_confirm), getString(R.string.msg_user_edit_delete_this_image), getString(R.string.btn_yes), getString(R.string.btn_no));
            fragment.setDialogListener(this);
        }

        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(fragment, null);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Returns an empty string for IDs other than SSID, name and comment, and passes through
     * whatever the getters return, including null.
     */
    private String getSettingText(int clickId) {
        String settingText = "";
        if (clickId == ID_SSID) {
            settingText = user.getSsid();
        } else if (clickId == ID_NAME) {
            settingText = user.getName();
        } else if (clickId == ID_COMMENT) {
            settingText = user.getComment();
        }

        return settingText;
    }

    @Override
    public void onPositiveClick(int clickId, String strValue) {

        if (showDialogId == ID_SSID) {
            // Only the SSID is trimmed; name and comment are stored as typed.
            user.setSsid(strValue.trim());
        } else if (showDialogId == ID_NAME) {
            user.setName(strValue);
        } else if (showDialogId == ID_COMMENT){
            user.setComment(strValue);
        } else if (showDialogId == ID_IMAGE) {
            // Removal clears the path and shows the default icon. The file is deleted only later
            // at save time, and only if the stored image was not the default.
            imagePath = null;
            image = getResources().getDrawable(R.drawable.icon_default_user);
            // デフォルトであれば削除フラグはそのまま
            if (!user.isDefaultImg()) {
                // 設定画像を削除フラグをON
                isDelete = true;
            }
        } else {
            return;
        }

        listAdapter.setSimplelist(setSettingData());
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                // Up is routed through the back dispatcher so it runs the same validation and save
                // path as the back key.
                getOnBackPressedDispatcher().onBackPressed();
                break;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            // The picked content URI is resolved to a file path through the MediaStore DATA column
            // of the first row; later code reads and copies the file by that path.
            Uri imageUri = data.getData();
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(imageUri, projection, null, null, null);
            cursor.moveToFirst();
            // パス名、ファイル名取得
            imagePath = cursor.getString(0);
            image = Drawable.createFromPath(imagePath);
            cursor.close();

            // デフォルトでなけれは、削除フラグをON
            if (!user.isDefaultImg()) {
                isDelete = true;
            }
            listAdapter.setSimplelist(setSettingData());
            listAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Copies the chosen image into the app's files directory under a timestamp name and points the
     * user's URI at the copy. Nothing happens when no image is chosen.
     */
    private void imageCopy() {
        String path = getFilesDir().getAbsolutePath();
        // An image whose parent directory is already the files directory is an existing stored
        // copy, such as an unchanged image of an edited entry, so it is not copied again.
        if ((imagePath != null) && (!imagePath.isEmpty()) && !path.equals(imagePath.substring(0, imagePath.lastIndexOf("/")))) {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            Date date = calendar.getTime();
            // Keeps the dot; for a path ending "photo.jpg" this yields ".jpg".
            String extension = imagePath.substring(imagePath.lastIndexOf("."));       // 拡張子の取得

            // 同名ファイルがないかの確認
            while (true) {
                String fileName = sdf.format(date) + extension;
                String fullPath = path + "/" + fileName;

                boolean isExist = false;
                AppApplication application = (AppApplication) getApplication();
                ArrayList<UserData> allUser;
                allUser = application.getUserData();
                for (int i = 0; i < allUser.size(); i++) {
                    String oldImagePath = allUser.get(i).getImageUri();
                    if ((oldImagePath != null) && (!oldImagePath.isEmpty())) {
                        if (oldImagePath.equals(fullPath)) {
                            // On a name clash the timestamp moves one second forward and the loop
                            // retries, so a name ending "05.jpg" becomes "06.jpg".
                            date.setTime(date.getTime() + 1000);
                            isExist = true;
                            break;
                        }
                    }
                }
                if (!isExist) {
                    user.setImageUri(fullPath);
                    break;
                }
            }

            File srcFile = new File(imagePath);
            File dstFile = new File(user.getImageUri());
            try (FileChannel src = new FileInputStream(srcFile).getChannel();
                 FileChannel dst = new FileOutputStream(dstFile).getChannel()) {
                // Copies the whole source file into the app's files directory. On an error the
                // partial copy and its URI are dropped, so the user falls back to the default image.
                src.transferTo(0, src.size(), dst);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                dstFile.delete();
                user.setImageUri("");
            } catch (IOException e) {
                e.printStackTrace();
                dstFile.delete();
                user.setImageUri("");
            }
        }
    }

    /**
     * Deletes the user's stored image file when isDelete is set, unless another entry still refers
     * to the same path.
     */
    private void imageDelete() {
        if (isDelete == true) {
            // 既存のファイルの削除
            File oldFile;
            int existCount = 0;
            AppApplication application = (AppApplication) getApplication();
            ArrayList<UserData> allUser;
            allUser = application.getUserData();
            for (int i = 0; i < allUser.size(); i++) {
                String oldImagePath = allUser.get(i).getImageUri();
                if ((oldImagePath != null) && (!oldImagePath.isEmpty())) {
                    if (oldImagePath.equals(user.getImageUri())) {
                        // When editing, the entry's own stored record matches once, so reaching
                        // two means another entry shares the file; counting stops there.
                        if (++existCount >= 2) {
                            break;
                        }
                    }
                }
            }
            // 他のユーザで同じパスを持っていない場合のみ削除
            if (existCount < 2) {
                oldFile = new File(user.getImageUri());
                oldFile.delete();
            }
            // The URI is cleared even when the file is kept, so imageCopy can set a new one or the
            // entry falls back to the default image.
            user.setImageUri("");
        }
    }

    @Override
    public void onNegativeClick() {

    }

    /**
     * Tests imagePath rather than the stored URI, so a picked but unsaved image still counts as
     * input.
     */
    private boolean shouldSave() {
        // 新規追加でSSID、ユーザ名、画像、コメントが未入力の場合は初期表示でバックキーを押したと判断
        if (isNew && ((user.getSsid() == null || user.getSsid().isEmpty()))
                && (user.getName() == null || user.getName().isEmpty())
                && (imagePath == null || imagePath.isEmpty())
                && (user.getComment() == null || user.getComment().isEmpty())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends an edit event listing the changed fields; nothing is sent when getDiffObjList reports
     * no differences.
     */
    private void treasureEventEdit() {
        // トレジャーの編集イベントを発火
        if (prevUser != null && user != null) {
            List<String> diffs = user.getDiffObjList(prevUser);
            if (!diffs.isEmpty()) {
                Map<String, Object> params = new HashMap<>();
                params.put("Screen", TreasureEvent.Screen.CCU_INFO_EDIT);
                params.put("Event", TreasureEvent.Event.EDIT);
                params.put(TreasureEvent.Parameter.NAME.getValue(), diffs);
                TreasureEvent.addEvent(params);
            }
        }
    }
}
