/*
 * Lists the users held by the application object and lets the user add, edit or delete them.
 * onCreate takes the shared user list and builds one list row per user, in the same order, so one
 * position indexes both the user list and the adapter. Tapping a row or the add menu item opens
 * UserSettingDetailActivity, and its result comes back through onActivityResult, which updates or
 * appends the user and its row. A long press stores the position and asks for confirmation, and
 * onPositiveClick then does the delete. Each change is written to the "users" preferences by
 * saveUsers, after which updateItemEnable refreshes the add menu item; when launched with extras,
 * the screen opens the detail screen at once and finishes when it returns.
 */
package com.dalratix.jp.dataviewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.adapter.SimpleListAdapter;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.listener.DialogListener;
import com.dalratix.jp.dataviewer.model.SimpleListData;
import com.dalratix.jp.dataviewer.model.UpdateManager;
import com.dalratix.jp.dataviewer.model.UserData;
import com.dalratix.jp.dataviewer.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserSettingActivity extends AppCompatActivity implements DialogListener{

    /**
     * Non-null only when the screen was launched with extras; onActivityResult then finishes this
     * screen instead of refreshing the add button.
     */
    private UserData prefilledUser = null;
    /**
     * Taken from the application in onCreate; entry i backs adapter row i, so every add or remove
     * must change both at the same index.
     */
    private ArrayList<UserData> userData;
    private ListView settingList;
    private SimpleListAdapter listAdapter;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateItemEnable checks it first.
     */
    private MenuItem addItem;

    private static final int MENU_NEW = 0;               //新規ﾀｸﾞ
    private static final int ID_REQ_NEW = 0;            // 新規用request ID 。
    /**
     * onActivityResult tests only for ID_REQ_UPDATE, so any other request code is handled as a new
     * user.
     */
    private static final int ID_REQ_UPDATE = 1;         // 編集用request ID 。

    private static final int ID_DELETE_CONFIRM = 1;     //削除確認用

    private int showDialogId;
    /**
     * The row chosen by the last long press, read back in onPositiveClick because the dialog
     * callback carries no position.
     */
    private int removePos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toast text differs below API 33 (TIRAMISU), but the check itself is the same: either
        // permission missing shows it.
        if(!Utility.storagePermissionIsGranted(this) || !Utility.locationPermissionIsGranted(this)){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(this, getString(R.string.permission_toast_notify_access_failure_under_api33), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.permission_toast_notify_access_failure), Toast.LENGTH_SHORT).show();
            }
        }

        // 前常駐タスクでdialogが開いている時対策
        {
            // Only the first attached fragment is checked; if it is a leftover confirmation
            // dialog, popping the back stack closes it.
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null && fragments.size() > 0) {
                if (fragments.get(0) instanceof AlertDialogFragment) {
                    //戻るボタンでdialogを閉じる。
                    fm.popBackStack();
                }
            }
        }
        //ユーザデータ取得
        AppApplication app = (AppApplication)getApplication();
        userData = app.getUserData();

        //Activity作成
        setContentView(R.layout.user_setting_activity);

        //ユーザー追加ボタン等初期化
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without both permissions the list is never built and settingList and listAdapter stay
        // null, so the screen shows no users.
        if(Utility.storagePermissionIsGranted(this) && Utility.locationPermissionIsGranted(this)){
            //パーミッション取れている場合
            //最初のユーザ情報設定>>
            if (getIntent().getExtras() != null) {
                // Launched with extras, this screen goes straight to the detail screen and then
                // closes itself in onActivityResult. Recreated, the detail screen is still open.
                prefilledUser = (UserData) getIntent().getSerializableExtra("DATA");
                // savedInstanceState is null only on first creation, so a recreated activity does
                // not open a second detail screen.
                if (savedInstanceState == null) {
                    Intent detailIntent = new Intent(getApplication(), UserSettingDetailActivity.class);
                    detailIntent.putExtra(UserSettingDetailActivity.PARA_DATA, prefilledUser);
                    //アクティビティ遷移
                    startActivityForResult(detailIntent, ID_REQ_NEW);
                }
            }

            //ユーザ一覧
            settingList = findViewById(R.id.userlist);
            // Rows come from setSettingData in user-list order, which keeps row index equal to
            // user index.
            listAdapter = new SimpleListAdapter(this, 0, setSettingData());
            settingList.setAdapter(listAdapter);
            settingList.setOnItemClickListener(settingListener());
            settingList.setOnItemLongClickListener(settingLongListener());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        //新アナリティクス情報送信
        TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.CCU_INFO,TreasureEvent.Event.START);
    }

    /**
     *  設定画面デフォルトデータ定義
     **/
    private List<SimpleListData> setSettingData(){
        // Builds one row per user: SSID, name and comment as the three texts, and an image chosen
        // as follows.
        List<SimpleListData> settingDataList = new ArrayList<SimpleListData>();

        int userCount = userData.size();
        for (int i = 0; i < userCount; i++ ){
            //ユーザデータ設定
            Drawable userImg;
            SimpleListData setting = new SimpleListData();
            UserData user = userData.get(i);

            setting.setFirstText(user.getSsid());
            setting.setSecondText(user.getName());
            setting.setThirdText(user.getComment());

            // The bundled icon is used when the user has the default image; otherwise the file at
            // the image path is decoded.
            if(user.isDefaultImg()){
                userImg = getResources().getDrawable(R.drawable.icon_default_user);
            }else{
                userImg = Drawable.createFromPath(user.getImageUri());
                // A path that cannot be decoded falls back to the icon and the path is cleared in
                // memory; it reaches storage only at the next saveUsers.
                if(userImg == null){
                    userImg = getResources().getDrawable(R.drawable.icon_default_user);
                    user.setImageUri("");
                }
            }
            setting.setImage(userImg);

            settingDataList.add(setting);
        }
        return settingDataList;
    }

    /**
     *  ユーザ選択リスナー ItemClickListener
     **/
    private AdapterView.OnItemClickListener settingListener() {
        return new AdapterView.OnItemClickListener() {
            // コールバック生成.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //新アナリティクス情報送信
                TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.CCU_INFO,TreasureEvent.Event.SELECT_FILE);

                //アクティビティ遷移
                Intent intent = new Intent(getApplication(), UserSettingDetailActivity.class);
                // The position goes along with the user so that the detail screen can return it as
                // PARA_POSITION for onActivityResult to update that entry.
                UserData data = userData.get(position);

                intent.putExtra(UserSettingDetailActivity.PARA_POSITION, position);
                intent.putExtra(UserSettingDetailActivity.PARA_DATA, data);
                startActivityForResult(intent, ID_REQ_UPDATE);
            }
        };
    }

    /**
     *  ユーザ選択リスナー ItemLongClickListener
     **/
    private AdapterView.OnItemLongClickListener settingLongListener() {
        return new AdapterView.OnItemLongClickListener() {
            // Returning true consumes the long press, so the item click listener does not also
            // open the detail screen.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                //選択項目表示
                removePos = position;
                showDialogId = ID_DELETE_CONFIRM;
                showDialogFragment(showDialogId);

                return true;
            }
        };
    }

    /**
     *  ダイアログ処理共通関数.
     **/
    protected void showDialogFragment(int id) {
        AlertDialogFragment dialog;
        FragmentManager fragmentManager;
        FragmentTransaction transaction;

        // Only ID_DELETE_CONFIRM shows anything; any other id does nothing.
        switch (id) {
            case ID_DELETE_CONFIRM:
                //  確認ダイアログ.
                dialog = AlertDialogFragment.newDialog(
                        getString(R.string.lbl_delete_confirm),
                        getString(R.string.msg_user_delete_this_user),
                        getString(R.string.btn_yes),
                        getString(R.string.btn_no));

                dialog.setDialogListener(this);

                fragmentManager = getSupportFragmentManager();
                transaction = fragmentManager.beginTransaction();
                transaction.add(dialog, null);
                // commitAllowingStateLoss lets the dialog be added even after the activity state
                // has been saved.
                transaction.commitAllowingStateLoss();
                break;

            default:
                break;
        }
    }

    /**
     * OK選択時処理
     **/
    @Override
    public void onPositiveClick(int requestCode, String inputText) {

        // ユーザ選択リストらユーザを取り除く。
        SimpleListData remove = listAdapter.getItem(removePos);
        // The adapter row is removed first; the user entry at the same position is still needed
        // below for its image path.
        listAdapter.remove(remove);

        //画像リンク取得
        String imgLink = userData.get(removePos).getImageUri();

        //画像リンクがある場合で他ユーザ共通の画像でない場合（1回でも取り込んだことのある画像）画像データ削除
        if(imgLink != null && !imgLink.isEmpty()){
            // The image file is kept if any other user points to the same path. Example: users 0
            // and 2 both use the same file; deleting user 0 finds it at index 2 and leaves it.
            boolean shared = false;
            for(int i = 0; i < userData.size();i++){
                if(i == removePos){ continue; }
                String chkImgLink = userData.get(i).getImageUri();
                if(chkImgLink != null && chkImgLink.equals(imgLink)){
                    shared = true;
                    break;
                }
            }

            if(!shared){
                //画像ファイル本体削除
                File file = new File(imgLink);
                file.delete();
            }
        }

        //選択したデータをヒープ情報から削除
        userData.remove(removePos);
        //ヒープ(アプリ内)及びストレージに保存
        saveUsers();

        // ユーザー追加ボタンの状態更新
        updateItemEnable();

        //新アナリティクス情報送信
        TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.CCU_INFO,TreasureEvent.Event.DELETE);

    }
    @Override
    public void onNegativeClick() {    }

    // OptionMenu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // New
        addItem = menu.add( Menu.NONE, MENU_NEW, Menu.NONE, getString(R.string.menu_add_user));
        // The add item uses id MENU_NEW (0) and always shows as an action icon, not in the
        // overflow.
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addItem.setIcon(R.drawable.ic_add);



        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is prepared, so the enabled state follows the current user count
        // and permissions.
        updateItemEnable();
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_NEW:
                //新アナリティクス情報送信
                TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.CCU_INFO,TreasureEvent.Event.MENU_NEW);

                //アクティビティ遷移
                Intent intent = new Intent(getApplication(), UserSettingDetailActivity.class);
                // Any request code other than ID_REQ_UPDATE is handled as a new user.
                startActivityForResult(intent, ID_REQ_NEW);

                break;
            case android.R.id.home:
                // The Up arrow goes through the back dispatcher, so it acts like the back button.
                getOnBackPressedDispatcher().onBackPressed();
            default:
                break;
        }
        return true;
    }

    /**
     * Handles both edit and add results; a cancelled result changes nothing but still reaches the
     * finish check at the end.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK){
            UserData userDataSet;
            // Defaults to -1 when the result has no position; only the update branch uses it as
            // is.
            int index = data.getIntExtra(UserSettingDetailActivity.PARA_POSITION, -1);
            UserData newUserData = (UserData)data.getSerializableExtra(UserSettingDetailActivity.PARA_DATA);

            if(requestCode == ID_REQ_UPDATE){
                // アップデートの場合
                userDataSet = userData.get(index);
            }else{
                // 新規の場合
                userData.add(new UserData());
                // For a new user a blank entry and a blank row are appended first; with 3 users
                // the index becomes 3, and the shared code below fills both.
                index = userData.size()-1;
                userDataSet = userData.get(index);
                listAdapter.add(new SimpleListData());
            }

            //userData更新データセット
            userDataSet.setSsid(newUserData.getSsid());
            userDataSet.setName(newUserData.getName());
            userDataSet.setComment(newUserData.getComment());
            userDataSet.setImageUri(newUserData.getImageUri());

            // ユーザ選択リストらユーザデータ更新
            SimpleListData settingData = listAdapter.getItem(index);

            // The row is removed and then inserted again at the same index, so the adapter shows
            // the changed texts and image without moving the row.
            listAdapter.remove(settingData);

            Drawable userImg;
            if(newUserData.isDefaultImg()){
                userImg = getResources().getDrawable(R.drawable.icon_default_user);
            }else{
                userImg = Drawable.createFromPath(newUserData.getImageUri());
                if(userImg == null){
                    userImg = getResources().getDrawable(R.drawable.icon_default_user);
                    // As in setSettingData, an image that cannot be decoded clears the stored path
                    // before saving.
                    userDataSet.setImageUri("");
                }
            }
            settingData.setImage(userImg);
            settingData.setFirstText(newUserData.getSsid());
            settingData.setSecondText(newUserData.getName());
            settingData.setThirdText(newUserData.getComment());

            listAdapter.insert(settingData,index);
            //ヒープ及びストレージ保存
            saveUsers();

            //初期起動時の画面を表示していない場合にユーザ追加ボタン更新
            if(prefilledUser == null) {
                // ユーザー追加ボタンの状態更新
                updateItemEnable();
            }

        }
        //初期起動時の画面が表示されている場合にこの画面を閉じる（resultCodeに関係なく閉じる）
        if(prefilledUser != null){
            // Closes whether the detail screen returned RESULT_OK or was cancelled.
            finish();
        }
    }

    /**
     * ユーザヒープ(アプリ内)及びストレージデータ設定
     **/
    private void saveUsers(){
        // Writes a flat key set: "count", then "ssid", "name", "comment" and "imageUri" with the
        // index added; 2 users give count=2, ssid0, ssid1, name0 and so on.
        SharedPreferences prefs = getSharedPreferences("users", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        int count = userData.size();
        edit.putInt("count",count);
        for ( int i= 0 ; i< count; i++ ){
            UserData user = userData.get(i);

            edit.putString( String.format ( "ssid%d", i ),user.getSsid());
            edit.putString( String.format ( "name%d", i ),user.getName());
            edit.putString( String.format ( "comment%d", i ),user.getComment());
            edit.putString( String.format ( "imageUri%d", i ),user.getImageUri());
        }
        // commit writes synchronously, so storage is current before the application copy and
        // timestamp are updated.
        edit.commit();

        /**
         *  Application の UserData設定
         **/
        AppApplication app = (AppApplication)getApplication();
        // The application gets the same list, and the last-update time is set to now.
        app.setUserData(userData);
        UpdateManager.getInstance().setUserLastUpdDate(new Date());
    }

    /**
     * メニューのアイテムをパーミッションとユーザ数から設定
     **/
    private void updateItemEnable() {

        if (addItem == null) return;

        // Adding is disabled at 10 or more users, or when either permission is missing.
        if ( userData.size() >= 10 ||
                !Utility.storagePermissionIsGranted(this) ||
                !Utility.locationPermissionIsGranted(this)
        ) {
            addItem.setEnabled(false);
            // mutate keeps the dimming (alpha 64 of 255) from changing other users of the same
            // icon drawable.
            addItem.getIcon().mutate().setAlpha(64);
        } else {
            addItem.setEnabled(true);
            // Full alpha restores the icon once adding is allowed again.
            addItem.getIcon().setAlpha(255);
        }
    }
}
