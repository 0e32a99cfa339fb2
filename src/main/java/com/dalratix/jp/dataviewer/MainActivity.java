/*
 * Shows recorded sensor data as a graph for the first selected lap, and adds toolbar actions to
 * export setting data, share the recorded file and open settings. onCreate removes leftover alert
 * dialogs, closes the screen if storage or location permission is missing, reads the intent
 * extras, installs the toolbar and graph fragment, then clears and reloads the lap through the
 * shared SensorsRecordIF instance, with an error dialog or finish() on failure. Export runs in
 * steps: the menu item opens a yes/no dialog whose listener is this activity, and onPositiveClick
 * validates the record and the target app before writing a file under external storage.
 * saveShowGraphItem persists the graph item flags held by the application object.
 */
package com.dalratix.jp.dataviewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.db.MasterDBAdapter;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.listener.DialogListener;
import com.dalratix.jp.dataviewer.util.CipherFileIo;
import com.dalratix.jp.dataviewer.util.SettingDataExport;
import com.dalratix.jp.dataviewer.util.Utility;

import java.io.File;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class MainActivity extends BaseActivity {
    /**
     * Created anew on every onCreate and placed into frameLayoutContent; nothing else in this
     * class reads it.
     */
    private GraphViewFragment graphViewFragment;
    private MasterDBAdapter dbAdapter; // データベースアクセスを提供

    // Intentに設定するための項目
    public static final String PARA_FILE_NAME = "filename"; // ファイル名（タイトル用）
    public static final String PARA_FILE_SIZE = "filesize"; // ファイルサイズ
    public static final String PARA_PATH = "path"; // パス
    public static final String PARA_BASE_FILE_NAME = "basefilename"; // ベースファイル名
    public static final String PARA_DAMAGE_RECOVERY = "recoveryresult"; // 破損復元結果
    public static final String PARA_FILE_TYPE = "filetype"; // ファイルタイプ
    public static final String PARA_FILE_TIMESTAMP = "filetimestamp"; // ファイルタイムスタンプ
    public static final String PARA_SEL_LAP = "selected_lap";   // 選択したラップ情報

    /**
     * Assigned each time onCreateOptionsMenu builds the menu; stays null until then.
     */
    private MenuItem mItemDataExport = null;
    /**
     * Item id matched in onOptionsItemSelected; the share item uses the literal id 9 and settings
     * uses 90, so this value must stay different from both.
     */
    private static final int MENU_SETTING_DATA_EXPORT = 100;

    /**
     * Shared instance that holds the selected laps and loaded records; onCreate loads into it and
     * onPositiveClick reads the current record from it.
     */
    private SensorsRecordIF mSensorsRecordIF = SensorsRecordIF.getInstance();
    // ファイル共有メニュー
    private MenuItem menuItemShare = null;
    /**
     * Built near the end of onCreate and used only by the share action.
     */
    private CipherFileIo mCipherFileIo = null;

    /**
     * Taken from PARA_DAMAGE_RECOVERY, defaulting to 0 when the intent has no extras or no such
     * key.
     */
    private int mRecoveryResult = 0;
    /**
     * Handed to sendFile when sharing; null when the intent carries no extras or no
     * PARA_BASE_FILE_NAME.
     */
    private String mBaseFileName = null;

    // OK on a dialog that only reports an error closes it and does nothing more.
    private final DialogListener mErrorDialogListener = new DialogListener() {
        @Override
        public void onPositiveClick(int reqCode, String value) {
        }

        @Override
        public void onNegativeClick() {
        }
    };


    // *** Activity#onCreate() ***
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ------------------------------------------------------------------------
        // 残っている確認ダイアログを削除
        // ------------------------------------------------------------------------
        FragmentManager fragMgr = getSupportFragmentManager();
        // Each AlertDialogFragment restored with this activity is removed in its own transaction,
        // so only dialogs shown by this instance, with listeners set here, remain.
        List<Fragment> fragList = fragMgr.getFragments();
        for(Fragment frag : fragList) {
            if(frag instanceof AlertDialogFragment) {
                FragmentTransaction fragTrans = fragMgr.beginTransaction();
                fragTrans.remove(frag);
                fragTrans.commit();
            }
        }

        // Both permissions are required; returning right after finish() keeps the view and data
        // loading below from running on a closing activity.
        if(!Utility.storagePermissionIsGranted(this) || !Utility.locationPermissionIsGranted(this)){
            finish();
            return;
        }

        // ------------------------------------------------------------------------
        // Intentからパラメータを取得し、メンバ変数に退避する
        // ------------------------------------------------------------------------
        // インテント取得
        Intent intent = getIntent();

        // パラメータ取得
        Bundle extras = intent.getExtras();
        // getExtras() may be null, so each value falls back to 0 or null; getInt also returns 0
        // and getString null when the key itself is missing.
        mRecoveryResult = (extras != null) ? intent.getExtras().getInt(PARA_DAMAGE_RECOVERY, 0) : 0;
        mBaseFileName = (extras != null) ? intent.getExtras().getString(PARA_BASE_FILE_NAME) : null;
        String fileName = (extras != null) ? intent.getExtras().getString(PARA_FILE_NAME) : null;


        // ------------------------------------------------------------------------
        // メンバ変数初期化
        // ------------------------------------------------------------------------
        dbAdapter = MasterDBAdapter.getInstance(this); // データベースにアクセスするためのインスタンスを取得する

        // ------------------------------------------------------------------------
        // ActionBar（Toolbar）設定
        // ------------------------------------------------------------------------
        setContentView(R.layout.activity_main); // コンテンツビューを設定する
        Toolbar toolbar = findViewById(R.id.toolbar); // Toolbar（ActionBar）を取得する
        setSupportActionBar(toolbar); // ToolbarをActionBarとして設定する
        ActionBar actionBar = getSupportActionBar();
        if(null != actionBar) {
            // The up arrow is shown; its click is not matched in onOptionsItemSelected and falls
            // through to the superclass.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(fileName);
        }    // ActionBar作成＆タイトルを設定する

        // ------------------------------------------------------------------------
        // 初期画面（走行データグラフ表示）をセットする
        // ------------------------------------------------------------------------
        // *** グラフ表示Fragmentを生成する ***
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        graphViewFragment = new GraphViewFragment();
        // replace swaps out any fragment already in the frame, for example one restored after
        // recreation, instead of stacking a second graph.
        ft.replace(R.id.frameLayoutContent, graphViewFragment); // FrameLayoutに表示を切り替えるためにreplace
        ft.commit(); // トランザクションをコミット（終了）


        // ***************************************************************
        // 選択ファイル・ラップ番号を取得
        // ***************************************************************
        SensorsRecordIF.SelectedLap[] laps = mSensorsRecordIF.getSelectedLaps(false);
        // ラップを解除
        mSensorsRecordIF.clearSensorsRecords(laps[0].getFileIndex(), laps[0].getLapIndex());
        // 位置をクリア
        mSensorsRecordIF.setCurrentPosition(0);
        // ファイルをロード
        int result = 0; // ロード結果
        // Requires getSelectedLaps to return at least one element, since laps[0] is used without a
        // check. The order matters: the lap's old records are cleared and the position reset to 0
        // before loading, and a result of 0 means success.
        result = mSensorsRecordIF.loadSensorsRecordData(laps[0].getFileIndex(), laps[0].getLapIndex());
        // When the file reports no laps (total 0 or less), the current lap is set with 0 as the
        // first argument and the selected lap index as the second.
        if (mSensorsRecordIF.getTotalLap(laps[0].getFileIndex()) <= 0) {
            mSensorsRecordIF.setCurrentLap(0, laps[0].getLapIndex());
        }

        // アラートでエラー表示対応
        if (result == SensorsRecordIF.RET_TIMESTAMP_ERROR) {
            // A timestamp error gets a dialog that cannot be cancelled, and its OK closes the
            // screen, so the graph is never left open on that data.
            String title = getString(R.string.msg_laptime_timestamp_error_title);
            String message = getString(R.string.msg_laptime_timestamp_error);
            String okBtn = getString(R.string.btn_ok);
            AlertDialogFragment dialog = AlertDialogFragment.newDialog(title, message, okBtn, null);
            dialog.setCancelable(false);

            dialog.setDialogListener(new DialogListener() {
                @Override
                public void onPositiveClick(int reqCode, String value) {
                    finish();
                }

                @Override
                public void onNegativeClick() {

                }
            });

            FragmentManager dialogFragMgr = getSupportFragmentManager();
            FragmentTransaction fragTrans = dialogFragMgr.beginTransaction();
            fragTrans.add(dialog, null);
            // commitAllowingStateLoss lets the dialog be added even if state was already saved; a
            // dialog lost that way is acceptable, and restored ones are removed in onCreate
            // anyway.
            fragTrans.commitAllowingStateLoss();
        } else if (result == SensorsRecordIF.RET_READSIZE_OVER) {
            // Over-size data gets a cancellable dialog whose OK does nothing, so the screen stays
            // open with whatever was loaded.
            String title = getString(R.string.msg_record_size_max_over_title);
            String message = getString(R.string.msg_record_size_max_over);
            String okBtn = getString(R.string.btn_ok);
            AlertDialogFragment dialog = AlertDialogFragment.newDialog(title, message, okBtn, null);
            // OK only closes this dialog.
            dialog.setDialogListener(mErrorDialogListener);

            FragmentManager dialogFragMgr = getSupportFragmentManager();
            FragmentTransaction fragTrans = dialogFragMgr.beginTransaction();
            fragTrans.add(dialog, null);
            fragTrans.commitAllowingStateLoss();

        } else if (result != 0) {
            // Any other nonzero result closes the screen without a message.
            finish();
        }

        // 暗号ファイル助手
        mCipherFileIo = new CipherFileIo(this, null);

        // Marks the graph screen for the event helper used by the menu actions below.
        setTreasureScreen(TreasureEvent.Screen.GRAPH);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // ヤマハパワーチューンニングデータの出力メニューを追加する
        mItemDataExport = menu.add(0, MENU_SETTING_DATA_EXPORT, 0, getString(R.string.menu_export_yrc_data));
        // Export, share and settings are all set to SHOW_AS_ACTION_ALWAYS, so they appear as
        // toolbar icons rather than in the overflow.
        mItemDataExport.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mItemDataExport.setIcon(R.drawable.menu_export);

        // YamahaPowerTuningとの互換性対応
        boolean isExisting = isAppExisting("com.dalratix.yrcsettingtool");
        // When the target app is not installed the item is disabled and its icon drawn at alpha 64
        // of 255, about a quarter opacity.
        mItemDataExport.setEnabled(isExisting);
        mItemDataExport.getIcon().setAlpha(isExisting ? 255 : 64);


        // 共有メニュー
        menuItemShare = menu.add(2, 9, Menu.NONE, getResources().getString(R.string.menu_share));
        // Id 9 is what onOptionsItemSelected checks for sharing.
        menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItemShare.setIcon(R.drawable.menu_share);
        menuItemShare.setVisible(true);

        // 設定メニュー
        MenuItem menuItemSettings = menu.add(6, 90, Menu.NONE, getResources().getString(R.string.menu_option_settings));
        // Id 90 is not matched in onOptionsItemSelected and is passed to the superclass.
        menuItemSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItemSettings.setIcon(R.drawable.menu_option_setting);
        menuItemSettings.setVisible(true);


        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTING_DATA_EXPORT) {
            String title = getString(R.string.lbl_export_confirm);;
            String message = getString(R.string.msg_export_yrc_data);;
            String okBtn = getString(R.string.btn_yes);
            String cancelBtn = getString(R.string.btn_no);;

            // This activity is the dialog listener, so Yes leads to onPositiveClick, where the
            // export is done.
            AlertDialogFragment dialog = AlertDialogFragment.newDialog(title, message, okBtn, cancelBtn);
            dialog.setDialogListener(this);

            FragmentManager fragMgr = getSupportFragmentManager();
            FragmentTransaction fragTrans = fragMgr.beginTransaction();
            fragTrans.add(dialog, null);
            fragTrans.commitAllowingStateLoss();
        }
        // ファイル共有
        else if (item.getItemId() == 9) {
            // The share event is logged before sending, so it is recorded even if sendFile fails.
            TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.GRAPH, TreasureEvent.Event.MENU_SHARE);

            mCipherFileIo.sendFile(mBaseFileName);
        }
        else {
            // The superclass result is discarded; the method returns true for every item, marking
            // all of them handled here.
            super.onOptionsItemSelected(item);
        }

        return true;
    }

    // YamahaPowerTuningとの互換性対応
    @Override
    public void onPositiveClick(int requestCode, String value) {
        // Only the export confirmation has this activity as its listener, so requestCode is not
        // checked; the error dialogs have their own listener.
        super.onPositiveClick(requestCode, value);

        // ***************************************************************
        // 選択ファイル・ラップ番号を取得
        // ***************************************************************
        SensorsRecordIF.SelectedLap[] laps = mSensorsRecordIF.getSelectedLaps(false);

        // Takes the record of the file from the first selected lap; it is dereferenced without a
        // null check.
        SensorsRecord record = mSensorsRecordIF.getCurrentRecordData(laps[0].getFileIndex());

        SettingDataExport export = new SettingDataExport();
        // IsEffectiveData checks the four CAN fields; if they are rejected, a toast is shown and
        // nothing is written.
        if(!export.IsEffectiveData(record.mCAN0226, record.mCAN0227, record.mCAN0511, record.mCAN051B)) {
            Toast.makeText(this, "failed to export setting data.", Toast.LENGTH_SHORT).show();
            return;
        }

        // YamahaPowerTuningとの互換性対応
        if(!isAppExisting("com.dalratix.yrcsettingtool")) {
            // The target app is checked again because it may have been removed after the menu was
            // built.
            Toast.makeText(this, "failed to export setting data.", Toast.LENGTH_SHORT).show();
            return;
        }

        // yrcsettingtoolのバージョンがAndroid10に対応しているかどうかチェックする
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (getAppVersionCode("com.dalratix.yrcsettingtool") <= 11)) {

            // On Android 10 and later, a target app with version code 11 or lower gets a
            // non-cancellable dialog whose OK opens the app's store page; the return below stops
            // the export.
            String title = getString(R.string.msg_setting_data_export_error_yrcsetting_version_title);
            String message = getString(R.string.msg_setting_data_export_error_yrcsetting_version);
            String okBtn = getString(R.string.btn_ok);
            AlertDialogFragment dialog = AlertDialogFragment.newDialog(title, message, okBtn, null);
            dialog.setCancelable(false);

            dialog.setDialogListener(new DialogListener() {
                @Override
                public void onPositiveClick(int reqCode, String value) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.dalratix.yrcsettingtool"));
                    startActivity(intent);
                }

                @Override
                public void onNegativeClick() {

                }
            });

            FragmentManager fragMgr = getSupportFragmentManager();
            FragmentTransaction fragTrans = fragMgr.beginTransaction();
            fragTrans.add(dialog, null);
            fragTrans.commitAllowingStateLoss();

            return;
        }

        // The same four CAN values accepted by IsEffectiveData are loaded into the exporter before
        // the name and file are produced.
        export.SetData(record.mCAN0226, record.mCAN0227, record.mCAN0511, record.mCAN051B);

        // Builds the path one folder at a time, for example root, root/YRC Setting, then on
        // through Machine and Share to List. Since mkdir makes only one level, each prefix must
        // exist before the next; mkdir's result is not checked.
        StringBuilder builder = new StringBuilder(Environment.getExternalStorageDirectory().getPath());
        String[] folder = new String[]{"YRC Setting", "Machine", "Share", "List"};
        for(String f : folder){
            builder.append(String.format("%s%s", File.separator, f));
            File dir = new File(builder.toString());
            if(!dir.exists()) {
                dir.mkdir();
            }
        }
        // The exporter supplies the file name, which is appended to the List folder path.
        String filename = export.ExportFileName();
        builder.append(String.format("%s%s", File.separator, filename));

        {
            try {
                TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.GRAPH, TreasureEvent.Event.MENU_EXPORT);
                // The export event is logged before writing, so it is recorded even when Export
                // throws.
                export.Export(this, builder.toString());
                // Android10以降では完了メッセージを表示しない
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // On Android 10 and later no success message is shown.
                    Toast.makeText(this, "succeeded to export setting data.", Toast.LENGTH_SHORT).show();
                }
            } catch (ParserConfigurationException e) {
                // A parser setup failure and a transform failure both show the same dialog, whose
                // OK only closes it.
                String title = getString(R.string.msg_setting_data_export_error_title);
                String message = getString(R.string.msg_setting_data_export_error);
                String okBtn = getString(R.string.btn_ok);
                AlertDialogFragment dialog = AlertDialogFragment.newDialog(title, message, okBtn, null);
                dialog.setDialogListener(mErrorDialogListener);

                FragmentManager fragMgr = getSupportFragmentManager();
                FragmentTransaction fragTrans = fragMgr.beginTransaction();
                fragTrans.add(dialog, null);
                fragTrans.commitAllowingStateLoss();
            } catch (TransformerException e) {
                // Same dialog as the parser failure branch above.
                String title = getString(R.string.msg_setting_data_export_error_title);
                String message = getString(R.string.msg_setting_data_export_error);
                String okBtn = getString(R.string.btn_ok);
                AlertDialogFragment dialog = AlertDialogFragment.newDialog(title, message, okBtn, null);
                dialog.setDialogListener(mErrorDialogListener);

                FragmentManager fragMgr = getSupportFragmentManager();
                FragmentTransaction fragTrans = fragMgr.beginTransaction();
                fragTrans.add(dialog, null);
                fragTrans.commitAllowingStateLoss();
            }
        }
    }

    // *** グラフ設定保存 ***
    public void saveShowGraphItem() {
        // Flags are read from the application object, so they hold whatever the graph screen last
        // set there.
        AppApplication app = (AppApplication) getApplication();
        SparseBooleanArray showGraphItem = app.getShowGraphItem();
        SharedPreferences preferences = getSharedPreferences("showGraphItem", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int size = showGraphItem.size();
        // Index i is used as the key passed to get, not keyAt(i). For example, size 3 writes
        // showGraphItem0 through showGraphItem2, and a key absent from the array reads as false.
        for(int i = 0; i < size; i++) {
            editor.putBoolean("showGraphItem" + i, showGraphItem.get(i));
        }
        // commit writes synchronously on this thread, unlike apply.
        editor.commit();
    }


}
