/*
 * Shows the comparison graph. On creation it drops leftover alert dialogs and closes itself unless
 * storage and location permissions are both granted. It then installs a CompareGraphViewFragment
 * carrying the launching intent's extras and reloads every selected lap into the shared
 * SensorsRecordIF singleton, by distance or by time according to the X-axis setting. Load failures
 * are reported through AlertDialogFragment dialogs whose listener is this activity. Last, it picks
 * as target whichever of the master and slave laps has the larger display count, and
 * getTargetFileIdx and getTargetLapIdx return that choice.
 */
package com.dalratix.jp.dataviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.util.L;
import com.dalratix.jp.dataviewer.util.Utility;

import java.util.List;

/**
 * グラフ表示画面
 */
public class CompareGraphActivity extends BaseActivity {

    public static final String PARA_FILE_NAME_MASTER = "name_master";
    public static final String PARA_FILE_NAME_SLAVE = "name_slave";

    /**
     * Passed as the third argument of loadSensorsDistanceRecordData when the X axis is distance;
     * the time-based load does not take it.
     */
    private static final float X_AXIS_DISTANCE_METER_STANDARD_VAL = 1.0f;

    private CompareGraphViewFragment compareGraphViewFragment;

    /**
     * Shared record store: the load loop fills it and the master, slave and display-count lookups
     * at the end of onCreate read from it, so the loads must run first.
     */
    private SensorsRecordIF mSensorsRecordIF = SensorsRecordIF.getInstance();

    /**
     * Set at the end of onCreate to the lap with more display points; both stay 0 if the activity
     * finishes early for missing permissions.
     */
    private int targetFileIndex = 0;
    private int targetLapIndex  = 0;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            L.d("pushed home btn!");
        }
        super.onOptionsItemSelected(item);

        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ダイアログフラグメントが残っている場合、ぬっ殺すわよ
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        // Dialog fragments restored with the activity are removed before the permission check, so
        // none reappear even when the activity then finishes.
        for (Fragment fragment : fragments) {
            if (fragment instanceof AlertDialogFragment) {
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        }

        // Both permissions are required; if either is missing the activity closes before any
        // layout is set or any record is loaded.
        if (!Utility.storagePermissionIsGranted(this)
            || !Utility.locationPermissionIsGranted(this)) {
            this.finish();
            return;
        }

        setContentView(R.layout.activity_comparison_graph);

        // ツールバーの設定
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        // フラグメントの設定
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fm.beginTransaction();
        compareGraphViewFragment = new CompareGraphViewFragment();
        fragmentTransaction.replace(R.id.frameLayoutContent, compareGraphViewFragment);
        fragmentTransaction.commit();

        // commit() only schedules the transaction, so the extras are attached here before the
        // fragment is added.
        Intent intent = getIntent();
        Bundle extrasBundle = intent.getExtras();
        compareGraphViewFragment.setArguments(extrasBundle);
        // X軸が距離(0)なら距離グラフ
        boolean drawDistance;
        // Setting value 0 selects distance on the X axis; any other value loads time-based
        // records.
        if (((AppApplication) this.getApplication()).getSettingData().getXAxis() == 0) {
            drawDistance = true;
        } else {
            drawDistance = false;
        }

        int status;

        /*************************************************************************************/
        /* record load                                                                       */
        /*************************************************************************************/
        // 選択されたラップデータを取得
        SensorsRecordIF.SelectedLap[] selectedLaps = mSensorsRecordIF.getSelectedLaps(false);
        // Each selected lap is cleared and read again from position 0, so records left from an
        // earlier load do not mix with the new one.
        for (int i = 0; i < selectedLaps.length; i++) {
            // 過去のデータを削除
            mSensorsRecordIF.clearSensorsRecords(selectedLaps[i].getFileIndex(), selectedLaps[i].getLapIndex());

            mSensorsRecordIF.setCurrentPosition(0);

            // 新規読込み
            if (drawDistance) {
                // 距離グラフ
                status = mSensorsRecordIF.loadSensorsDistanceRecordData(selectedLaps[i].getFileIndex(),
                                                                                  selectedLaps[i].getLapIndex(),
                                                                                  X_AXIS_DISTANCE_METER_STANDARD_VAL);
            } else {
                // 時間
                status = mSensorsRecordIF.loadSensorsRecordData(selectedLaps[i].getFileIndex(),
                                                                      selectedLaps[i].getLapIndex());
            }

            AlertDialogFragment alertDialog;
            FragmentTransaction transaction;

            // When the file has no laps, this selected slot is pointed at lap 0. A timestamp error
            // is reported here when laps exist, and by the check below otherwise.
            if (mSensorsRecordIF.getTotalLap(selectedLaps[i].getFileIndex()) > 0) {
                // エラー処理 (-2: ラップタイムのタイムスタンプ異常)
                switch (status) {
                    // Files that have laps report the timestamp error here; any other status goes
                    // on to the checks below.
                    case SensorsRecordIF.RET_TIMESTAMP_ERROR:
                        alertDialog = AlertDialogFragment.newDialog(getString(R.string.msg_laptime_timestamp_error_title)                // ダイアログのタイトル
                                , getString(R.string.msg_laptime_timestamp_error) // ダイアログのメッセージ
                                , getString(R.string.btn_ok)                                // ボタンのラベル
                                , null);
                        alertDialog.setDialogListener(this);
                        transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(alertDialog, null);
                        // commitAllowingStateLoss lets the dialog be added even after state has
                        // been saved, instead of throwing.
                        transaction.commitAllowingStateLoss();
                        break;
                    default:
                        break;
                }
            } else {
                mSensorsRecordIF.setCurrentLap(0, i);
            }

            // -2: ラップタイムのタイムスタンプ異常, -3: レコードサイズ上限超過
            if (status == SensorsRecordIF.RET_TIMESTAMP_ERROR && mSensorsRecordIF.getTotalLap(selectedLaps[i].getFileIndex()) <= 0) {
                alertDialog = AlertDialogFragment.newDialog(getString(R.string.msg_laptime_timestamp_error_title)                    // ダイアログのタイトル
                        , getString(R.string.msg_laptime_timestamp_error) // ダイアログのメッセージ
                        , getString(R.string.btn_ok)                                // ボタンのラベル
                        , null);
                alertDialog.setDialogListener(this);
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(alertDialog, null);
                transaction.commitAllowingStateLoss();
            } else if (status == SensorsRecordIF.RET_READSIZE_OVER) {
                // Record-size overflow is reported whatever the lap count; a timestamp error never
                // reaches this branch, so each loaded lap raises at most one dialog.
                alertDialog = AlertDialogFragment.newDialog(getString(R.string.msg_record_size_max_over_title)                    // ダイアログのタイトル
                        , getString(R.string.msg_record_size_max_over) // ダイアログのメッセージ
                        , getString(R.string.btn_ok)                                // ボタンのラベル
                        , null);
                alertDialog.setDialogListener(this);
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(alertDialog, null);
                transaction.commitAllowingStateLoss();
            }
        }
        /*************************************************************************************/

        int mastF = mSensorsRecordIF.getMasterFileIndex();
        int mastL = mSensorsRecordIF.getMasterLapIndex();
        // -1 means no slave, and stays so when the first lap returned by getSelectedLaps(true) is
        // the master.
        int slavF = -1;
        int slavL = -1;
        selectedLaps = mSensorsRecordIF.getSelectedLaps(true);
        if (selectedLaps[0].getState() != SensorsRecordIF.SelectedState.MASTER) {
            slavF = selectedLaps[0].getFileIndex();
            slavL = selectedLaps[0].getLapIndex();
        }

        int dispCountM = mSensorsRecordIF.getDispCount(mastF, mastL);
        int dispCountS = mSensorsRecordIF.getDispCount(slavF, slavL);
        // The lap with more display points becomes the target and a tie goes to the master; e.g.
        // 120 master points against 150 slave points selects the slave.
        if (dispCountM < dispCountS) {
            targetFileIndex = slavF;
            targetLapIndex  = slavL;
        } else {
            targetFileIndex = mastF;
            targetLapIndex  = mastL;
        }

        setTreasureScreen(TreasureEvent.Screen.COMP_GRAPH);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // Adds a settings item in group 6 with id 90, always shown as an action icon; returning
        // true lets the menu be displayed.
        MenuItem mi = menu.add(6, 90, Menu.NONE,
                getResources().getString(R.string.menu_option_settings));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setIcon(R.drawable.menu_option_setting);
        mi.setVisible(true);

        return true;
    }

    /**
     * Returns the file index chosen in onCreate, 0 until then.
     */
    public int getTargetFileIdx() {
        return targetFileIndex;
    }

    public int getTargetLapIdx() {
        return targetLapIndex;
    }

}
