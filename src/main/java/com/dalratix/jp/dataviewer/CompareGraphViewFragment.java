/*
 * Shows a side-by-side comparison of a master lap and an optional slave lap, with a chart, a map,
 * lap labels and play/pause/rewind controls over a LogDataPlayer. onCreate picks the lap with more
 * display records to drive the player. onAttach puts fresh chart and map fragments into their
 * containers. onResume sizes the panes, registers with the SensorsRecordIF singleton and repaints.
 * Every record or lap change from that singleton rebuilds the per-sensor master, slave and
 * difference values held in the shared XYDataManager, then repaints the chart. The chart's
 * draw-complete callback then initializes the seek bar, and onDestroyView unregisters the
 * listener.
 */
package com.dalratix.jp.dataviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.model.SettingData;
import com.dalratix.jp.dataviewer.util.GraphSeekBar;
import com.dalratix.jp.dataviewer.util.LogDataPlayer;
import com.dalratix.jp.dataviewer.util.SeriesDispInfo;
import com.dalratix.jp.dataviewer.util.Utility;

import java.util.ArrayList;

import org.achartengine.tools.DrawChartCompleteListener;
import org.achartengine.util.CompareGraphDispInfo;
import org.achartengine.util.XYDataManager;

public class CompareGraphViewFragment extends Fragment
        implements OnSensorsDataChangeListener, View.OnLongClickListener, DrawChartCompleteListener, View.OnClickListener {

    /**
     * Shared singleton that supplies the master and slave indexes and the current records. This
     * fragment listens to it from onResume until onDestroyView.
     */
    private SensorsRecordIF mSensorsRecordIF = SensorsRecordIF.getInstance();
    private CompareGraphActivity compareGraphActivity;
    private GraphSeekBar seekBar = null;
    /**
     * Changed only by play() and pause(); onClick reads it to decide which of the two to call.
     */
    private boolean mIsPlaying = false;
    private LinearLayout layoutLeft;
    private LinearLayout layoutRight;
    private LogDataPlayer mLogDataPlayer = null;
    private ArrayList<String> graphSectionList;
    /**
     * Refreshed from getCurrentPosition on every record change; compared against mRecordCount to
     * enable or disable the two buttons.
     */
    private int mCurrentRecordIndex = 0;
    /**
     * The larger of the two laps' display counts, fixed once in onCreate.
     */
    private int mRecordCount = 0;
    private ImageButton mImageButtonPlayPause = null;
    private ImageButton mImageButtonRewind = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An early return leaves mLogDataPlayer null and mRecordCount 0, which is why play, pause
        // and rewind check the player for null.
        if (!Utility.storagePermissionIsGranted(getActivity())) return;
        if (!Utility.locationPermissionIsGranted(getContext())) return;

        int masterFileIdx = mSensorsRecordIF.getMasterFileIndex();
        int masterLapIdx = mSensorsRecordIF.getMasterLapIndex();
        SensorsRecordIF.SelectedLap selectedLap[] = mSensorsRecordIF.getSelectedLaps(true);
        int slaveFileIdx;
        int slaveLapIdx;

        // Only the first selected lap is examined; if it is the master itself there is no slave,
        // and both slave indexes stay -1.
        if (selectedLap[0].getState() != SensorsRecordIF.SelectedState.MASTER) {
            slaveFileIdx = selectedLap[0].getFileIndex();
            slaveLapIdx = selectedLap[0].getLapIndex();
        } else {
            slaveFileIdx = -1;
            slaveLapIdx = -1;
        }

        int masterDispCount = mSensorsRecordIF.getDispCount(masterFileIdx, masterLapIdx);
        int slaveDispCount = mSensorsRecordIF.getDispCount(slaveFileIdx, slaveLapIdx);

        // Whichever lap has more records drives playback. Example: master 300, slave 450 gives the
        // slave lap and mRecordCount 450; a tie keeps the master.
        int fileIdx = (masterDispCount < slaveDispCount) ? slaveFileIdx : masterFileIdx;
        int lapIdx  = (masterDispCount < slaveDispCount) ? slaveLapIdx : masterLapIdx;

        mLogDataPlayer = new LogDataPlayer(mSensorsRecordIF, fileIdx, lapIdx);
        mRecordCount = (masterDispCount > slaveDispCount) ? masterDispCount : slaveDispCount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compare_graph_view, null);
        // Without storage permission the bare layout is returned and the button and layout fields
        // stay null, so the button helpers guard against null.
        if (!Utility.storagePermissionIsGranted(getActivity())) return view;


        compareGraphActivity = (CompareGraphActivity) getActivity();
        createCompareGraphLabel(view);
        seekBar = view.findViewById(R.id.compSeekBar);
        layoutLeft = view.findViewById(R.id.compareMapView);
        layoutRight = view.findViewById(R.id.layoutRight);
        mImageButtonPlayPause = view.findViewById(R.id.imageButtonPlayPause);
        mImageButtonRewind    = view.findViewById(R.id.imageButtonRewind);
        mImageButtonPlayPause.setOnClickListener(this);
        mImageButtonRewind.setOnClickListener(this);
        // Runs while mCurrentRecordIndex is still 0, so rewind starts disabled. Play starts
        // disabled only when mRecordCount is 1 or less; for example, 0 >= -1 disables it.
        updatePlayPauseButtonState();
        updateRewindButtonState();

        if(getActivity() != null) {
            SettingData data = ((AppApplication) getActivity().getApplication()).getSettingData();
            // An X-axis setting of 0 hides the play/pause button entirely.
            if (data.getXAxis() == 0) mImageButtonPlayPause.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with addListener in onResume so record callbacks stop before the seek bar and
        // buttons go away with the view.
        mSensorsRecordIF.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!Utility.storagePermissionIsGranted(activity)) return;

        // The commit is asynchronous, so the chart fragment may not be findable yet when
        // setListViewAndRepaint runs; that method skips the repaint when the lookup returns null.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.compareGraphView, new CompareChartViewFragment());
        transaction.replace(R.id.compareMapView, new CompareMapViewFragment());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!Utility.storagePermissionIsGranted(getActivity())) return;

        // Pane weights are set before registering and repainting, so the first draw uses the
        // configured map size.
        relayoutMapSize();
        mSensorsRecordIF.addListener(this);
        setListViewAndRepaint();
    }

    public void createGraphList() {
        // Public entry point to rebuild the compare entries and repaint from outside this
        // fragment.
        setListViewAndRepaint();
    }

    private void setListViewAndRepaint() {
        // 表示グラフ管理
        SparseBooleanArray sp = new SparseBooleanArray();
        // Marks every compare entry, index 0 to n-1, as shown; an empty list yields an empty
        // visibility map.
        int lcount = XYDataManager.getInstance().getCompareGraphDispInfos().size();
        for (int i=0 ; i < lcount;i++) {
            sp.put(i,true);
        }
        XYDataManager.getInstance().setCmpShowGraphItem(sp);

        // 対象センサーのレコードリスト作成
        ArrayList<CompareGraphDispInfo> mGraphDispInfos = XYDataManager.getInstance().getCompareGraphDispInfos();
        // Fills the entries in place, then stores the same list back into XYDataManager.
        UpdateCompareGraphDispInfo(mGraphDispInfos);
        XYDataManager.getInstance().setCompareGraphDispInfos(mGraphDispInfos);

        CompareChartViewFragment chartFragment =
                (CompareChartViewFragment) getFragmentManager().findFragmentById(R.id.compareGraphView);
        if (chartFragment != null) {
            // Registers this fragment before repainting, so onDrawChartComplete can reinitialize
            // the seek bar once drawing finishes.
            chartFragment.addDrawChartCompleteListener(this);
            chartFragment.repaint();
        }
    }

    @Override
    public void onRecordChanged(SensorsRecordIF.REC_CHANGE_FROM from) {
        setListViewAndRepaint();
        // When the change came from the seek bar itself, the bar already shows the new position,
        // so updating it again is skipped.
        if(from != SensorsRecordIF.REC_CHANGE_FROM.RECORD_CHANGE_FROM_SEEKBAR){
            seekBar.updateSeekBar();
        }
        mCurrentRecordIndex = mSensorsRecordIF.getCurrentPosition();
        updatePlayPauseButtonState();
        updateRewindButtonState();
    }

    @Override
    public void onLapChanged() {
        setListViewAndRepaint();
    }

    //********************************
    // ラップタイムラベルの作成
    //********************************
    void createCompareGraphLabel(View view) {
        LinearLayout llLapInfo = view.findViewById(R.id.linearLayoutLapInfo);
        // A long press on the lap info area opens the compare settings screen through onLongClick.
        llLapInfo.setOnLongClickListener(this);
        int masterFileIdx = mSensorsRecordIF.getMasterFileIndex();
        int masterLapIdx = mSensorsRecordIF.getMasterLapIndex();
        // The master and slave file names come from the fragment arguments under "name_master" and
        // "name_slave"; getArguments() must be non-null here.
        String masterFileName = getArguments().getString("name_master");
        SensorsRecordIF.SelectedLap selectedLap[] = mSensorsRecordIF.getSelectedLaps(true);
        int slaveFileIdx = -1;
        int slaveLapIdx = -1;

        if (selectedLap[0].getState() != SensorsRecordIF.SelectedState.MASTER) {
            slaveFileIdx = selectedLap[0].getFileIndex();
            slaveLapIdx = selectedLap[0].getLapIndex();
        }
        String slaveFileName = getArguments().getString("name_slave");

        TextView master_filename   = view.findViewById(R.id.textViewMasterFileName);
        TextView master_lapnum   = view.findViewById(R.id.textViewMasterLapNumber);
        TextView slave_filename   = view.findViewById(R.id.textViewSlaveFileName);
        TextView slave_lapnum   = view.findViewById(R.id.textViewSlaveLapNumber);

        master_filename.setText(Utility.getShortText(masterFileName, false));
        // Laps are shown 1-based. With no slave, slaveLapIdx is -1, so the slave label reads as
        // lap 0.
        master_lapnum.setText(getString(R.string.lbl_laptime_lap) + " " + Integer.toString(masterLapIdx + 1));

        slave_filename.setText(Utility.getShortText(slaveFileName, false));
        slave_lapnum.setText(getString(R.string.lbl_laptime_lap) + " " + Integer.toString(slaveLapIdx + 1));
    }

    //*****************************************************
    // 現在表示されているセンサー名のデータレコード作成
    //
    // コンペア画面用
    //*****************************************************
    private void UpdateCompareGraphDispInfo(ArrayList<CompareGraphDispInfo>list) {
        int masterFileIdx = mSensorsRecordIF.getMasterFileIndex();
        int masterLapIdx = mSensorsRecordIF.getMasterLapIndex();
        SensorsRecordIF.SelectedLap selectedLap[] = mSensorsRecordIF.getSelectedLaps(true);

        int slaveFileIdx = -1;
        int slaveLapIdx = -1;
        if (selectedLap[0].getState() != SensorsRecordIF.SelectedState.MASTER) { // Slaveデータある時のみ
            slaveFileIdx = selectedLap[0].getFileIndex();
            slaveLapIdx = selectedLap[0].getLapIndex();
        }

        // Called with -1 indexes when there is no slave lap.
        SensorsRecord slaveRecord = mSensorsRecordIF.getCurrentRecordData(slaveFileIdx, slaveLapIdx);
        SensorsRecord masterRecord = mSensorsRecordIF.getCurrentRecordData(masterFileIdx, masterLapIdx);

        SettingData settingData = ((AppApplication) this.getActivity().getApplication()).getSettingData();
        String[] unitSpeedArray = getActivity().getResources().getStringArray(R.array.unitSpeed);
        String[] unitTempArray = getActivity().getResources().getStringArray(R.array.unitTemp);
        String[] unitCapaArray = getActivity().getResources().getStringArray(R.array.unitCapa);
        // For each entry, fills in the display name, the min/step/max range, both raw values and
        // their formatted difference.
        for(CompareGraphDispInfo val:list) {
            // センサー型番からセンサー名を取得
            val.mSensorLongName = SeriesDispInfo.getSensorName(val.mSensorDispSeqNo,
                    unitSpeedArray, unitTempArray, unitCapaArray);

            // センサーの最小、最大、キザミをセット
            SeriesDispInfo.setSensorMinStepMaxValue(val);

            // 値セット
            val.mMasterTxtVal = SeriesDispInfo.getSensorValue(val.mSensorDispSeqNo, masterRecord);
            val.mSlaveTxtVal = SeriesDispInfo.getSensorValue(val.mSensorDispSeqNo, slaveRecord);
            double masterDouble = Utility.convertStringToDouble(val.mMasterTxtVal);
            double slaveDouble = Utility.convertStringToDouble(val.mSlaveTxtVal);
            // The difference is master minus slave; for example, 120.5 and 118.0 give 2.5, which
            // is then formatted for that sensor.
            double diffDouble = masterDouble - slaveDouble;
            val.mDiffTxtVal = SeriesDispInfo.getSensorFormatValue(val.mSensorDispSeqNo, (float) diffDouble);
        }

        // Keeps the graph distance unit in step with the speed unit setting: 0 selects KM and 1
        // selects MPH. Each switch is made only when the units differ, and any other setting value
        // leaves the unit unchanged.
        if (settingData.getUnitSpeed() == 0 && !XYDataManager.getInstance().isDistanceUnitKM()) {
            XYDataManager.getInstance().SetDistanceUnit(XYDataManager.GRAPH_DISTANCE_UNIT_KM);
        } else if (settingData.getUnitSpeed() == 1 && XYDataManager.getInstance().isDistanceUnitKM()) {
            XYDataManager.getInstance().SetDistanceUnit(XYDataManager.GRAPH_DISTANCE_UNIT_MPH);
        }
    }

    //**********************************************
    // ラップ表示要求
    //**********************************************
    @Override
    public boolean onLongClick(View v) {
        Intent refComp = new Intent(compareGraphActivity.getApplication(), CompareGraphSettingActivity.class);
        startActivity(refComp);
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public void onRecordSeekComplete() {
        // Playback is paused whenever the player reports that a seek has finished.
        pause();
    }

    //**********************************************
    // DrawChart完了通知
    //**********************************************
    @Override
    public void onDrawChartComplete() {
        // Reinitialized after every chart draw, using the activity's target file and lap.
        seekBar.initSeekBar(
                compareGraphActivity.getTargetFileIdx(),
                compareGraphActivity.getTargetLapIdx()
                );
    }

    //**********************************************
    // マップ画像の大きさ再設定
    //**********************************************
    private void relayoutMapSize(){
        int mapSize = ((AppApplication) this.getActivity().getApplication()).getSettingData().getMapSize();
        float leftSize = 0;
        float rightSize = 0;
        // Sets the left (map) and right pane weights. For example, setting 1 gives a 4:6 split,
        // and unknown values give 0:0.
        switch (mapSize){
            case 0: // 合わせる
                leftSize = 6;
                rightSize = 4;
                break;
            case 1: // 中くらい
                leftSize = 4;
                rightSize = 6;
                break;
            case 2: // 大きい
                leftSize = 2;
                rightSize = 8;
                break;
            default:
                leftSize = 0;
                rightSize = 0;
                break;
        }

        // The casts assume both panes sit inside a LinearLayout; only the weights are changed.
        LinearLayout.LayoutParams llp0 = (LinearLayout.LayoutParams)layoutLeft.getLayoutParams();
        llp0.weight = leftSize;
        layoutLeft.setLayoutParams(llp0);

        LinearLayout.LayoutParams llp1 = (LinearLayout.LayoutParams) layoutRight.getLayoutParams();
        llp1.weight = rightSize;
        layoutRight.setLayoutParams(llp1);
    }

    // ポーズ時に再生を停止
    @Override
    public void onPause() {
        super.onPause();
        // Stops the player so playback does not continue while the fragment is not in the
        // foreground.
        pause();
    }

    @Override
    public void onClick(View v){
        switch(v.getId()) {
            case R.id.imageButtonPlayPause:
                if(mIsPlaying) {
                    // Every button action logs an analytics event before acting.
                    TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.COMP_GRAPH, TreasureEvent.Event.PAUSE);
                    pause();
                }
                else {
                    TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.COMP_GRAPH, TreasureEvent.Event.PLAY);
                    play();
                }
                break;
            case R.id.imageButtonRewind:
                TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.COMP_GRAPH, TreasureEvent.Event.RETURN_TOP);
                // Rewind always pauses first, so the player is stopped before it is moved back.
                pause();
                if (mLogDataPlayer != null) {
                    mLogDataPlayer.rewind();
                }
                break;
        }
    }

    private void play() {
        // The flag and icon change even when there is no player, so the button still toggles its
        // appearance.
        mIsPlaying = true;
        if (mLogDataPlayer!= null) {
            mLogDataPlayer.start();
        }
        changePlayPauseButtonBackground(R.drawable.pause_button_background_selector);
    }

    private void pause() {
        mIsPlaying = false;
        if (mLogDataPlayer!= null) {
            mLogDataPlayer.stop();
        }
        changePlayPauseButtonBackground(R.drawable.play_button_background_selector);
    }

    /**
     * 再生/停止ボタンの背景を変更
     *
     * @param drawableId 背景に設定するdrawable ID
     */
    private void changePlayPauseButtonBackground(int drawableId) {
        // After detach there is no context, and without storage permission no button; the
        // background is then left unchanged.
        if (getContext() == null || mImageButtonPlayPause == null) return;
        Drawable drawable = getResources().getDrawable(drawableId, getContext().getTheme());
        // If the drawable lookup returns null, the current background is kept.
        if (drawable == null) return;
        mImageButtonPlayPause.setBackground(drawable);
    }

    /**
     * 再生/停止ボタンの状態を変更
     */
    private void updatePlayPauseButtonState() {
        if (mImageButtonPlayPause == null) return;
        // Disabled on the last record. Example: with mRecordCount 450, play is off from index 449
        // onward.
        if (mCurrentRecordIndex >= (mRecordCount -1)) {
            mImageButtonPlayPause.setEnabled(false);
        } else {
            mImageButtonPlayPause.setEnabled(true);
        }
    }

    /**
     * 巻き戻しボタンの状態を変更
     */
    private void updateRewindButtonState() {
        if (mImageButtonRewind == null) return;
        // Disabled only at the first record, where rewinding would have no effect.
        if (mCurrentRecordIndex == 0) {
            mImageButtonRewind.setEnabled(false);
        } else {
            mImageButtonRewind.setEnabled(true);
        }
    }
}
