/*
 * Drives the graph screen for one lap of recorded data: a list of sensor rows with their current
 * values, chart and map fragments, playback buttons, lap stepping and a favorite toggle. The
 * shared SensorsRecordIF instance supplies laps, positions and values. The fragment registers with
 * it in onResume, unregisters in onDestroyView, and reacts to it through onRecordChanged and
 * onLapChanged. Four parallel string lists, one entry per list sequence number, are merged by
 * setListViewAndRepaint into SensorData rows and into a visibility array for XYDataManager, so
 * those lists must be filled first. Tapping a row selects one sensor and sends its compare info to
 * the chart.
 */
package com.dalratix.jp.dataviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalratix.jp.dataviewer.adapter.GraphDataListAdapter;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.db.MasterDBAdapter;
import com.dalratix.jp.dataviewer.dialog.AlertDialogFragment;
import com.dalratix.jp.dataviewer.listener.DialogListener;
import com.dalratix.jp.dataviewer.model.SensorData;
import com.dalratix.jp.dataviewer.model.SettingData;
import com.dalratix.jp.dataviewer.util.GraphSeekBar;
import com.dalratix.jp.dataviewer.util.LogDataPlayer;
import com.dalratix.jp.dataviewer.util.SeriesDispInfo;
import com.dalratix.jp.dataviewer.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.achartengine.tools.DrawChartCompleteListener;
import org.achartengine.util.CompareGraphDispInfo;
import org.achartengine.util.XYDataManager;

/**
 * Listens for record and lap changes, list taps and long taps, chart-draw completion and the three
 * playback buttons. Most state below mirrors the first selected lap in SensorsRecordIF.
 */
public class GraphViewFragment extends Fragment implements
		OnSensorsDataChangeListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnLongClickListener,
		DrawChartCompleteListener, View.OnClickListener {

	private String TAG = "GraphViewFragment";
	private ListView graphDataListView;
	/**
	 * Rows actually shown in the list. setListViewAndRepaint rebuilds it, and it holds only items
	 * whose list sequence number is below SeriesDispInfo.BASIC_SERIES_NUM.
	 */
	private List<SensorData> graphDataList = new ArrayList<SensorData>();
	/**
	 * Section names, values, text colors and background colors are parallel lists: entry i of each
	 * describes the item at list sequence number i, and setListViewAndRepaint reads all four at
	 * the same index.
	 */
	private ArrayList<String> graphSectionList = new ArrayList<String>();
	private ArrayList<String> graphValueList = new ArrayList<String>();
	private ArrayList<String> graphColorList = new ArrayList<String>();
	private ArrayList<String> graphBGColorList = new ArrayList<String>();
	private GraphDataListAdapter adapter;
	private SensorsRecordIF mSensorsRecordIF = SensorsRecordIF.getInstance();
	private GraphSeekBar seekBar = null;
	private LinearLayout layoutLeft = null;
	private LinearLayout layoutRight = null;
	private Activity mMainActivity = null;

	/**
	 * Series info from SeriesDispInfo.getDispInfo. onItemClick indexes it by display sequence
	 * number; setListViewAndRepaint indexes it by loop index.
	 */
	private SeriesDispInfo[] mDispInfo = null;

	private TextView tvCurlap = null;
	ChartViewFragment chartViewFragment = null;
	private MasterDBAdapter mMasterDBAdapter = null;
	/**
	 * Base file name from the launching intent; with the lap index it forms the key for the
	 * favorite lookups.
	 */
	private String mSelectedFilePath = "";
	/**
	 * True when the intent's filetype extra equals 1; it hides the favorite toggle.
	 */
	private boolean mIsTRG = false;
	/**
	 * True when the recoveryresult extra is nonzero; it blocks adding the data as a favorite and
	 * swaps the toggle's background.
	 */
	private boolean mIsDamaged = false;

	private boolean mIsPlaying = false;
	/**
	 * Created in onCreate for the first selected lap and retargeted in onLapChanged. It stays null
	 * when onCreate returns early for missing permissions, and play and pause check for that.
	 */
	private LogDataPlayer mLogDataPlayer = null;
	/**
	 * Lap index, lap total and lap time are read in onCreate and refreshed in onLapChanged; they
	 * feed the lap label and the rewind and forward button states.
	 */
	private int mCurrentLapIndex = 0;
	private int mLapCount = 0;
	private long mCurrentLapTime = 0;
	/**
	 * Mirrors the record position from mSensorsRecordIF. It is updated in onRecordChanged and when a
	 * lap change resets the position.
	 */
	private int mCurrentRecordIndex = 0;
	/**
	 * Displayed record count of the current lap; the play button is disabled once the position
	 * reaches its last index.
	 */
	private int mRecordCount = 0;
	private ImageButton mImageButtonPlayPause = null;
	private ImageButton mImageButtonRewind = null;
	private ImageButton mImageButtonForward = null;
	private TextView mTextViewLapTime = null;

	private android.widget.Space mSpaceRightOfParamList = null;

	private TextView mTextViewGraphElapsedTime = null;
    private ToggleButton mToggleButtonFavorite = null;
	private View mMapView = null;

    /**
     * Without storage or location permission this returns before reading anything, so the database
     * adapter and player stay null and the counters stay zero. Otherwise it reads the intent
     * extras and uses the first selected lap to set up the player, record count, lap index and lap
     * time; the lap total comes from file index 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!Utility.storagePermissionIsGranted(getActivity())){
            return;
        }

		if(!Utility.locationPermissionIsGranted(getContext())) {
			return; //パーミッションの許可が無ければすぐに終わる
		}

        mMasterDBAdapter = MasterDBAdapter.getInstance(getContext());

        Bundle bundle = null;
        if(getActivity() != null && getActivity().getIntent() != null){
            bundle = getActivity().getIntent().getExtras();
        }
        if(bundle != null){
            mSelectedFilePath = bundle.getString("basefilename");
            // Bundle.getInt returns 0 for a missing key, so an absent filetype leaves mIsTRG false
            // and an absent recoveryresult leaves mIsDamaged false.
            if(bundle.getInt("filetype") == 1){
                mIsTRG = true;
            }
            else{
                mIsTRG = false;
            }
            if(bundle.getInt("recoveryresult") != 0){
                mIsDamaged = true;
            }
            else{
                mIsDamaged = false;
            }
        }

        // Only element 0 of the selected laps is used here and throughout the fragment, so at
        // least one lap must be selected before this runs.
        SensorsRecordIF.SelectedLap[] selectedLaps = mSensorsRecordIF
                .getSelectedLaps(false);
        mLogDataPlayer = new LogDataPlayer(mSensorsRecordIF,
                selectedLaps[0].getFileIndex(),
                selectedLaps[0].getLapIndex());
        mRecordCount = mSensorsRecordIF.getDispCount(
                selectedLaps[0].getFileIndex(),
                selectedLaps[0].getLapIndex());
        mCurrentLapIndex = selectedLaps[0].getLapIndex();
        mLapCount = mSensorsRecordIF.getTotalLap(0);
        mCurrentLapTime = mSensorsRecordIF.getLapTime(selectedLaps[0].getFileIndex(),
                selectedLaps[0].getLapIndex());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main_graph_view,
                null);

        // Without storage permission the bare layout is returned with no views bound, leaving the
        // view fields null. The button-state helpers and changePlayPauseButtonBackground check for
        // that.
        if(!Utility.storagePermissionIsGranted(getActivity())){
            return rootView;
        }

        mMainActivity = getActivity();
        AppApplication appApplication = (AppApplication) mMainActivity.getApplication();
        SettingData settingData = appApplication.getSettingData();
        boolean isTablet = Utility.isTablet(getActivity());
		// The display info depends on the settings and on whether the device is a tablet. It must
		// exist before createGraphList, because the visibility pass in setListViewAndRepaint
		// indexes it.
		mDispInfo = SeriesDispInfo.getDispInfo(settingData, isTablet);

        graphDataListView = rootView
                .findViewById(R.id.graphDataListView);
        // The adapter exists before the list is built: with no stored graph-item choice
        // setListViewAndRepaint keeps it and only tells it of the new rows.
        adapter = new GraphDataListAdapter(mMainActivity, graphDataList);
        createGraphList();

        graphDataListView.setOnItemClickListener(this);
        graphDataListView.setOnItemLongClickListener(this);

        final LinearLayout graphRegendView = rootView.findViewById(R.id.graphRegendView);
        mMapView = rootView.findViewById(R.id.mapView);
        ViewTreeObserver vto = graphRegendView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // If the legend area is laid out shorter than one list item, the map loses the
                // shortfall in height. For example, a 48 px minimum and a 30 px legend take 18 px
                // off the map's current height. The listener stays registered, so this check
                // repeats on every global layout pass.
                int height = graphRegendView.getHeight();
                int minHeight = getResources().getDimensionPixelOffset(R.dimen.single_graph_param_list_item_height);
                if (height < minHeight) {
                    ViewGroup.LayoutParams layoutParams = mMapView.getLayoutParams();
                    int w = mMapView.getWidth();
                    int h = mMapView.getHeight();
                    layoutParams.width = w;
                    layoutParams.height = h - (minHeight - height);
                    mMapView.setLayoutParams(layoutParams);
                }
            }
        });

        graphRegendView.setOnLongClickListener(this);
        graphDataListView.setAdapter(adapter);

        // seekBar
        seekBar = rootView.findViewById(R.id.seekBar);
        layoutLeft = rootView.findViewById(R.id.layoutLeft);
        layoutRight = rootView.findViewById(R.id.layoutRight);

		mSpaceRightOfParamList = rootView.findViewById(R.id.spaceRightOfParamList);

        //Favorite Button
        mToggleButtonFavorite = rootView.findViewById(R.id.toggleButtonFavorite);
        // The toggle starts from the stored favorite flag for this file and the first selected
        // lap; onLapChanged refreshes it when the lap changes.
        boolean isFavoriteData = isFavorite();
        mToggleButtonFavorite.setChecked(isFavoriteData);
        mToggleButtonFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Damaged data is never written to the database: the toggle is forced back off and
                // a message is shown instead.
                if(!mIsDamaged) {
                    boolean isChecked = updateFavorite();
                    //Favorite登録にエラーがあった場合はトグル状態をもとに戻す（おして赤くなったのをもとに戻す）
                    mToggleButtonFavorite.setChecked(isChecked);
                }
                else{
                    mToggleButtonFavorite.setChecked(false);
                    Toast.makeText(getContext(), getText(R.string.graph_message_about_register_damaged_files_as_favorite), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // INVISIBLE hides the toggle for TRG files but keeps its space in the layout.
        if(mIsTRG){
            mToggleButtonFavorite.setVisibility(View.INVISIBLE);
        }

		if(mIsDamaged){
			Drawable drawable = getResources().getDrawable(R.drawable.favorite_togglebutton_background_selector_disable, getContext().getTheme());
			mToggleButtonFavorite.setBackgroundDrawable(drawable);
		}

        //PlayButton
        mImageButtonPlayPause = rootView.findViewById(R.id.imageButtonPlayPause);

        //BackButton
        mImageButtonRewind = rootView.findViewById(R.id.imageButtonRewind);

        //NextButton
        mImageButtonForward = rootView.findViewById(R.id.imageButtonForward);

        mImageButtonPlayPause.setOnClickListener(this);
        mImageButtonRewind.setOnClickListener(this);
        mImageButtonForward.setOnClickListener(this);

        // Enable states are computed from the counters set in onCreate, before any record change
        // arrives.
        updatePlayPauseButtonState();
        updateRewindButtonState();
        updateForwardButtonState();

        // ラップ数
        tvCurlap = rootView.findViewById(R.id.curlap);
        mTextViewLapTime = rootView.findViewById(R.id.textViewLapTime);
        setLapInfo();

        // グラフ上の経過時間表示
        mTextViewGraphElapsedTime = rootView.findViewById(R.id.textViewGraphCurrentTime);
        // Tablets hide the elapsed-time label on the graph, and updateGraphElapsedTime skips any
        // label that is not visible.
        if(Utility.isTablet(mMainActivity)) {
            mTextViewGraphElapsedTime.setVisibility(View.GONE); // タブレットの場合はグラフ上には表示しない
        }
        else {
            mTextViewGraphElapsedTime.setVisibility(View.VISIBLE);
        }

        return rootView;
    }


	/**
	 * Unregisters from SensorsRecordIF, pairing the addListener in onResume, so no record or lap
	 * callback reaches views that are being torn down.
	 */
	@Override
	public void onDestroyView() {
		mSensorsRecordIF.removeListener(this);
		super.onDestroyView();
	}

	/**
	 * Puts a new chart fragment into the graphView container and a new map fragment into mapView,
	 * through the same manager that setListViewAndRepaint searches for the chart. commit only
	 * schedules the transaction, so the chart may not be found yet on the first repaint; that
	 * lookup checks for null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        if(!Utility.storagePermissionIsGranted(activity)){
            return;
        }

		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		transaction.replace(R.id.graphView, new ChartViewFragment());
		transaction.replace(R.id.mapView, new MapViewFragment());

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		transaction.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
        // Mirrors the early return in onCreateView: without storage permission no listener is
        // added and no list is rebuilt.
        if(!Utility.storagePermissionIsGranted(getActivity())){
            return;
        }

		// Applies the map-size setting before the data is rebuilt.
		relayoutMapSize();

		mSensorsRecordIF.addListener(this);
		// Labels are rebuilt so unit names follow any setting changed while paused. Values are
		// re-read below, while the color lists keep what createGraphList built.
		addGraphSectionDataList();
		SeriesDispInfo.clearValYRange();

		// 選択されたものを探す
		int iSelectedPos = -1;
		SensorData selectedData = null;
		Iterator<SensorData> setIter = graphDataList.iterator();
		while (setIter.hasNext()) {
			SensorData graphData = setIter.next();
			if (graphData.isSelected()) {
				selectedData = graphData;
				break;
			}
		}

		// setListViewAndRepaint replaces every row with a new SensorData object and clears the
		// chart's selected sensor, so the selection is remembered by display sequence number
		// rather than by row position.
		iSelectedPos = (selectedData != null) ? selectedData.getDispSeqNo() : -1;
		initGraphValueList();

		setListViewAndRepaint();

		// Finds the new row with the remembered number and replays a tap on it, which selects it
		// again and restores its compare info. Remembering number 7 with rows numbered 0, 3, 7
		// gives pos 2. If the item is no longer listed, pos ends equal to the list size and
		// nothing is selected.
		if(iSelectedPos >= 0) {
			int pos = 0;
			setIter = graphDataList.iterator();
			while (setIter.hasNext()) {
				SensorData graphData = setIter.next();
				if (iSelectedPos == graphData.getDispSeqNo()) {
					break;
				}
				pos++;
			}

			if(pos < graphDataList.size()) {
				long id = graphDataListView.getItemIdAtPosition(pos);
				onItemClick(graphDataListView, graphDataListView, pos, id);
			}
		}

		// グラフ上の経過時間更新
		updateGraphElapsedTime();
	}

    /*
     * グラフセクション名リストと値リストの設定
     */
	public void createGraphList() {
		// Fills the four parallel lists before setListViewAndRepaint reads them by index. Names,
		// values and text colors each hold 24 entries in matching order; for example, index 0
		// pairs lbl_graph_eg_speed, the value of series 4 and CLR_BB_RPM_01.
		addGraphSectionDataList();
		initGraphValueList();
		initGraphColorList();
		initGraphBGColorList();
		setListViewAndRepaint();
	}

	/*
	 * リストの設定とグラフの描画
	 */
	private void setListViewAndRepaint() {
		// グラフ項目の表示チェック
		AppApplication appApplication = (AppApplication) mMainActivity
		    .getApplication();
        // A null stored choice means no graph-item selection was saved, and every item is treated
        // as shown.
        SparseBooleanArray itemList = appApplication.getShowGraphItem();
        SparseBooleanArray showArray = new SparseBooleanArray();

        // Both branches rebuild the rows from the parallel lists. Only items below
        // BASIC_SERIES_NUM become rows, while showArray records chart visibility for items past
        // that limit too.
        graphDataList.clear();
        if (itemList == null) {
            // nullの場合は、すべて表示する。
            for (int i = 0; i < graphSectionList.size(); i++) {

                SensorData data = new SensorData();
                data.setDispSeqNo(SeriesDispInfo.getDispSeqFromListSeqNo(i));
                data.setSensorName(graphSectionList.get(i).toString());
                data.setSensorValue(graphValueList.get(i).toString());
                data.setSensorTextColor(graphColorList.get(i).toString());
                data.setSensorBackColor(graphBGColorList.get(i).toString());
                showArray.put(i, true);
                // リストに載せるのは先頭18項目まで
                if (i < SeriesDispInfo.BASIC_SERIES_NUM) {
                    graphDataList.add(data);
                }

            }
        } else {
            // 表示対象のみリストに追加
            if (adapter != null)
                adapter.clear();
            // With a stored choice, a row is made only for items marked true, so row positions no
            // longer equal list sequence numbers.
            for (int i = 0; i < graphSectionList.size(); i++) {
                if (itemList.get(i) == true) {
                    SensorData data = new SensorData();
                    data.setDispSeqNo(SeriesDispInfo.getDispSeqFromListSeqNo(i));
                    data.setSensorName(graphSectionList.get(i).toString());
                    data.setSensorValue(graphValueList.get(i).toString());
                    data.setSensorTextColor(graphColorList.get(i).toString());
                    data.setSensorBackColor(graphBGColorList.get(i).toString());
                    if (i < SeriesDispInfo.BASIC_SERIES_NUM) {
                        graphDataList.add(data);
                    }
                }
            }
            // A fresh adapter over the rebuilt list replaces the one set in onCreateView.
            adapter = new GraphDataListAdapter(mMainActivity, graphDataList);
            graphDataListView.setAdapter(adapter);
            // Here showArray is keyed by the index into mDispInfo, and each entry looks up its own
            // list sequence number in the stored choice. Items whose list number is
            // BASIC_SERIES_NUM or more have no row to switch off, so they stay visible.
            for (int i = 0; i < graphSectionList.size(); i++) {
                boolean bAdd = false;
                int listSeqNo = mDispInfo[i].getmListSeqNo();
                // リスト外の項目は常に表示
                if (listSeqNo < SeriesDispInfo.BASIC_SERIES_NUM) {
                    bAdd = itemList.get(listSeqNo);
                }
                else {
                    bAdd = true;
                }
                showArray.put(i, bAdd);
            }
        }

        // AIN1, AIN2が無効ならグラフに表示しない
        LoggerFile.AINInfo ainInfo = mSensorsRecordIF.getAINInfo();
        // Keys 21 and 22 are the series numbers that addGraphValueList reads for AIN1 and AIN2. An
        // input marked invalid is hidden from the chart whatever the stored choice says.
        if (!ainInfo.mAIN1Valid && showArray.get(21) == true) {
        	showArray.put(21, false);
        }
        if (!ainInfo.mAIN2Valid && showArray.get(22) == true) {
        	showArray.put(22, false);
        }

        // グラフの再描画
        XYDataManager.getInstance().setShowGraphItem(showArray);
        // The chart is found in the graphView container filled in onAttach. The draw-complete
        // listener is added before repaint so that onDrawChartComplete can set up the seek bar.
        chartViewFragment = (ChartViewFragment) getFragmentManager()
            .findFragmentById(R.id.graphView);

        if (chartViewFragment != null) {
            chartViewFragment.addDrawChartCompleteListener(this);
            chartViewFragment.repaint();
        }

        // After a rebuild no sensor is selected and no compare info remains; onResume re-applies
        // an earlier selection after this returns.
        XYDataManager.getInstance().setSelectedSensor(-1);
        XYDataManager.getInstance().getCompareGraphDispInfos().clear();
        // adapter is non-null here, because onCreateView creates it before this first runs and the
        // branch above may replace it.
        adapter.notifyDataSetChanged();

    }

	/**
	 * Rebuilds the row labels in list-sequence order, inserting the unit names chosen in settings
	 * into the speed, temperature and injection labels. The unit arrays are indexed directly by
	 * the setting values, so each stored unit index must lie inside its resource array.
	 */
	private void addGraphSectionDataList() {
		// 表示単位読み込み
		Activity activity = mMainActivity;
		AppApplication appApplication = (AppApplication) this.mMainActivity
				.getApplication();
		SettingData settingData = appApplication.getSettingData();
		String[] speedUnitLabel = activity.getResources().getStringArray(
				R.array.unitSpeed);
		String[] tempUnitLabel = activity.getResources().getStringArray(
				R.array.unitTemp);
		String[] capacityUnitLabel = activity.getResources().getStringArray(
				R.array.unitCapa);

		graphSectionList.clear();
		// ListAdapterのデータ
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_eg_speed));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_aps_angle));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_tps_angle));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_abs_rr_speed,speedUnitLabel[settingData.getUnitSpeed()]));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_abs_fr_speed,speedUnitLabel[settingData.getUnitSpeed()]));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_gps_speed,speedUnitLabel[settingData.getUnitSpeed()]));
        graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_gear_position));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_imu_lean_angle));
        graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_pitch_rate_corrected));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_break_press_rr_m));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_break_press_fr_m));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_water_temperature,tempUnitLabel[settingData.getUnitTemp()]));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_intake_air_temp,tempUnitLabel[settingData.getUnitTemp()]));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_injection,capacityUnitLabel[settingData.getUnitCapacity()]));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_acceleration_X));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_acceleration_Y));
		// AIN1 and AIN2 sit at list positions 16 and 17; addGraphValueList puts its no-value text
		// at the same positions when an input is invalid.
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_ain1));//AIN#1
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_ain2));//AIN#2

		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_tcs_exe_target));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_scs_exe_target));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_fup_exe_target));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_launch_flag));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_abs_exe_flag_fr));
		graphSectionList.add(mMainActivity.getResources().getString(R.string.lbl_graph_abs_exe_flag_rr));
	}

    /**
     * グラフの値リストを作成
     */
    private void addGraphValueList() {
        // グラフリストの値の設定
        SensorsRecordIF.SelectedLap[] selectedLaps = mSensorsRecordIF.getSelectedLaps(false);
        // Values come from the current record of the first selected lap's file. The series numbers
        // passed to getSensorValue are not in list order, so each add must stay in step with the
        // label at the same position in addGraphSectionDataList; for example, position 5 is the
        // GPS speed label and series 23.
        SensorsRecord sensorsRecord = mSensorsRecordIF
            .getCurrentRecordData(selectedLaps[0].getFileIndex());

        graphValueList.clear();
        graphValueList.add(SeriesDispInfo.getSensorValue(4, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(14, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(15, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(3, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(2, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(23, sensorsRecord));//GPS Speed
        graphValueList.add(SeriesDispInfo.getSensorValue(16, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(7, sensorsRecord));

        graphValueList.add(SeriesDispInfo.getSensorValue(8, sensorsRecord));

        graphValueList.add(SeriesDispInfo.getSensorValue(6, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(5, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(12, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(13, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(11, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(9, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(10, sensorsRecord));

        //"no value"表示のためAINの状態をチェックする
        LoggerFile.AINInfo ainInfo = mSensorsRecordIF.getAINInfo();
        // An invalid analog input adds the no-value text instead of a reading, which keeps the
        // list length unchanged so later positions do not shift.
        if (ainInfo.mAIN1Valid) {
            graphValueList.add(SeriesDispInfo.getSensorValue(21, sensorsRecord));
        } else {
            graphValueList.add(getString(R.string.lbl_graph_no_value));
        }
        if (ainInfo.mAIN2Valid) {
            graphValueList.add(SeriesDispInfo.getSensorValue(22, sensorsRecord));
        } else {
            graphValueList.add(getString(R.string.lbl_graph_no_value));
        }

        graphValueList.add(SeriesDispInfo.getSensorValue(17, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(18, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(19, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(20, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(0, sensorsRecord));
        graphValueList.add(SeriesDispInfo.getSensorValue(1, sensorsRecord));
    }

    /**
     * initGraphValueList
     */
    private void initGraphValueList() {
        // Only delegates; setListViewAndRepaint then copies these values into fresh rows.
        addGraphValueList();
    }

    /**
     * updateGraphValueList
     */
    private void updateGraphValueList() {
        // Re-reads every value and writes the results into the existing row objects without
        // rebuilding them, so a selected row stays selected during playback.
        addGraphValueList();
        AppApplication appApplication = (AppApplication) mMainActivity.getApplication();
        SparseBooleanArray itemList = appApplication.getShowGraphItem();

        // Update
        int graphDataIndex = 0;
        // graphDataIndex advances only for items that have a row, using the same test on the
        // stored choice and BASIC_SERIES_NUM as setListViewAndRepaint, so value i lands in the row
        // built for item i. With items 0, 2 and 5 shown, their values go to rows 0, 1 and 2. The
        // rows must therefore have been built from the same stored choice.
        for (int i = 0; i < graphValueList.size(); i++) {
            if (itemList == null || itemList.get(i)) {
                if (i < SeriesDispInfo.BASIC_SERIES_NUM) {
                    graphDataList.get(graphDataIndex).setSensorValue(graphValueList.get(i).toString());
                    graphDataIndex++;
                }
            }
        }
    }

    /**
     * グラフの色リスト作成
     */
    private void initGraphColorList() {
        // Text colors in the same list order, kept as decimal strings of the color ints because
        // SensorData takes strings.
        graphColorList.clear();
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_RPM_01));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_APS_02));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_TPS_03));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_RSPEED_07));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_FSPEED_06));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_GPSSPEED_24));//GPS Speed

        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_GEAR_15));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_LEAN_09));

        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_PITCH_10));

        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_RPRESS_14));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_FPRESS_13));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_WT_04));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_INTT_05));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_FUEL_08));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_ACCX_11));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_ACCY_12));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_AIN1_22));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_AIN2_23));

        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_TCS_18));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_SCS_19));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_LIF_20));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_LANCHMODE_21));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_FABS_16));
        graphColorList.add(Integer.toString(YecColorDef.CLR_BB_RABS_17));

    }

	/**
	 * Basic items get a black background and later items a dark grey with 0x1F in each channel.
	 * The list has SERIES_NUM entries regardless of the label count, and setListViewAndRepaint
	 * reads it only up to that count.
	 */
	private void initGraphBGColorList() {
		graphBGColorList.clear();

		int defaultButtonBGColor = Color.rgb(0x1F, 0x1F, 0x1F);

		for (int i = 0; i < SeriesDispInfo.SERIES_NUM; i++) {
			if (i < SeriesDispInfo.BASIC_SERIES_NUM)
				graphBGColorList.add(Integer.toString(Color.BLACK));
			else
				graphBGColorList.add(Integer.toString(defaultButtonBGColor));
		}
	}

	/*
	 * ラップ数設定
	 */
	private void setLapInfo() {
		// Shows the lap one-based: index 0 of 5 laps fills the format with 1 and 5, and Locale.US
		// keeps the digits ASCII. Both views are null-checked because they are bound only when
		// onCreateView passes its permission check.
		if (tvCurlap != null) {
			String format = getString(R.string.graph_lapnumber_format);
			String lapCountInfo = String.format(Locale.US, format, mCurrentLapIndex + 1, mLapCount);
			tvCurlap.setText(lapCountInfo);
		}

		if (mTextViewLapTime != null) {
			mTextViewLapTime.setText(SensorsRecordIF.getLapTimeLabelText(mCurrentLapTime));
		}
	}

	/* OnSensorsDataChangeListener */
	@Override
	public void onRecordChanged(SensorsRecordIF.REC_CHANGE_FROM from) {
		//ここで、リストの再表示などを行う
		// 再生中の録画データが切り替わったらリストを更新する
		updateGraphValueList();

		// グラフ上の経過時間更新
		updateGraphElapsedTime();

		// A change that came from the seek bar is not pushed back to it; other sources move the
		// seek bar to the new position.
		if (from != SensorsRecordIF.REC_CHANGE_FROM.RECORD_CHANGE_FROM_SEEKBAR) {
			seekBar.updateSeekBar();
		}

		adapter.notifyDataSetChanged();

		// The position is copied before the button states are recomputed, because both read
		// mCurrentRecordIndex; reaching the last record disables play.
		mCurrentRecordIndex = mSensorsRecordIF.getCurrentPosition();

		updatePlayPauseButtonState();
		updateRewindButtonState();
	}

	/**
	 * Runs after a lap switch. The player is stopped before it is retargeted and the position
	 * reset to 0. The record count, lap index and lap time are re-read before the buttons and the
	 * lap label are updated, because those read the counters.
	 */
	@Override
	public void onLapChanged() {
        updateGraphValueList();

        // グラフ上の経過時間更新
        updateGraphElapsedTime();

        //Favorite更新
        boolean isFavoriteData = isFavorite();
        mToggleButtonFavorite.setChecked(isFavoriteData);

        if (chartViewFragment != null) {
            // Registers for the next chart draw, so the seek bar is initialised again once the
            // chart for this lap finishes.
            chartViewFragment.addDrawChartCompleteListener(this);
        }

        adapter.notifyDataSetChanged();

        // 再生停止
        pause();

        // レコードリセット
        SensorsRecordIF.SelectedLap[] selectedLaps = mSensorsRecordIF.getSelectedLaps(false);
        mLogDataPlayer.setLapInfo(selectedLaps[0].getFileIndex(), selectedLaps[0].getLapIndex());

        // ポジション設定
        mSensorsRecordIF.setCurrentPosition(0);
        mCurrentRecordIndex = mSensorsRecordIF.getCurrentPosition();

        // レコード数更新
        mRecordCount = mSensorsRecordIF.getDispCount(selectedLaps[0].getFileIndex(), selectedLaps[0].getLapIndex());

        // ラップインデックス更新
        mCurrentLapIndex = selectedLaps[0].getLapIndex();

        // ラップ時間更新
        mCurrentLapTime = mSensorsRecordIF.getLapTime(selectedLaps[0].getFileIndex(), selectedLaps[0].getLapIndex());

        // ボタン状態更新
        updatePlayPauseButtonState();
        updateRewindButtonState();
        updateForwardButtonState();

        // ラップ情報更新
        setLapInfo();
	}


	/**
	 * Opens GraphSettingActivity; on return, onResume rebuilds the list and repaints the chart.
	 */
	private void callGraphSetting() {
		// Graph Settingへ遷移
		// intent発行
		Intent graphSetting = new Intent(getActivity().getApplication(),
				GraphSettingActivity.class);
		startActivity(graphSetting);
	}

	/*
	 * long click
	 *
	 * @see
	 * android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
	@Override
	public boolean onLongClick(View v) {
		// Returning false leaves the long click unconsumed.
		callGraphSetting();
		return false;
	}

	/*
	 * long click
	 *
	 * @see
	 * android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android
	 * .widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		callGraphSetting();
		return false;
	}

	/*
	 * セレクトする
	 *
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Scans for the currently selected row. If none is selected, selectedPosition ends at the
		// list size and is not used.
		int selectedPosition = 0;
		boolean isFound = false;
		for (SensorData singleGraph : graphDataList) {
			if (singleGraph.isSelected()) {
				isFound = true;
				break;
			}
			selectedPosition++;
		}

		// タップされたポジションのシーケンス番号
		int SelSensorDispSeqNo = graphDataList.get(position).getDispSeqNo();


		// Tapping the selected row clears the selection; tapping another row moves it. With rows
		// numbered 0, 3, 7 and 3 selected, a tap on position 2 deselects 3, selects 7 and sets the
		// chart's selected sensor to 7.
		if (isFound) {
			if (graphDataList.get(selectedPosition).getDispSeqNo() == graphDataList
					.get(position).getDispSeqNo()) {
				// 同じものなら非選択、非表示にする。
				graphDataList.get(selectedPosition).setSelected(false);
				XYDataManager.getInstance().setSelectedSensor(-1);
			} else {
				// 違うなら選択したものに変更
				treasureEventSelLeg(graphDataList.get(position).getSensorName());
				graphDataList.get(selectedPosition).setSelected(false);
				graphDataList.get(position).setSelected(true);
				XYDataManager.getInstance().setSelectedSensor(SelSensorDispSeqNo);
			}
		} else {
			treasureEventSelLeg(graphDataList.get(position).getSensorName());
			graphDataList.get(position).setSelected(true);
			XYDataManager.getInstance().setSelectedSensor(SelSensorDispSeqNo);
		}

		adapter.notifyDataSetChanged();

		// 選択したセンサーの表示情報をシーケンス番号から設定する
		CompareGraphDispInfo compareInfo = new CompareGraphDispInfo();
		// mDispInfo is indexed by display sequence number here, not by row position, since
		// filtered rows shift positions.
		SeriesDispInfo cSeriesDispInfo = mDispInfo[SelSensorDispSeqNo];
		compareInfo.mSensorDispSeqNo = SelSensorDispSeqNo;
		compareInfo.mSensorLongName = cSeriesDispInfo.getmTitle();
		String[] speedUnitLabel = getActivity().getResources().getStringArray(R.array.unitSpeed);
		String[] tempUnitLabel = getActivity().getResources().getStringArray(R.array.unitTemp);
		String[] capacityUnitLabel = getActivity().getResources().getStringArray(R.array.unitCapa);
		compareInfo.mSensorLongName = SeriesDispInfo.getSensorName(
				compareInfo.mSensorDispSeqNo, speedUnitLabel, tempUnitLabel, capacityUnitLabel);
		// Fills the range fields of the compare info for that sensor; the chart's compare list is
		// then replaced with this single entry.
		SeriesDispInfo.setSensorMinStepMaxValue(compareInfo);
		ArrayList<CompareGraphDispInfo> compareArray = new ArrayList<CompareGraphDispInfo>();
		compareArray.add(compareInfo);
		XYDataManager.getInstance().setCompareGraphDispInfos(compareArray);

		// マップとグラフは今同時に動作しているので、マップへ
		// 変更を通知する。
		mSensorsRecordIF.notifyRecordChanged(SensorsRecordIF.REC_CHANGE_FROM.RECORD_CHANGE_FROM_MAP);
	}

	/*
	 * Record Seek Complete
	 */
	@Override
	public void onRecordSeekComplete() {
		// Any running playback stops once a seek completes.
		pause();
	}

	/**
	 * Called once the chart has been drawn; only then is the seek bar initialised for the first
	 * selected lap.
	 */
	@Override
	public void onDrawChartComplete() {
		SensorsRecordIF.SelectedLap laps = mSensorsRecordIF.getSelectedLaps(false)[0];
		seekBar.initSeekBar(laps.getFileIndex(), laps.getLapIndex());
	}

	/**
	 * Map sizes 0 to 2 shift layout weight from the left pane to the right pane (6/4, 4/6, 2/8),
	 * and only size 0 gives the space beside the parameter list any weight. Any other value sets
	 * both panes to weight 0.
	 */
	private void relayoutMapSize() {
		AppApplication appApplication = (AppApplication) mMainActivity.getApplication();
		SettingData settingData = appApplication.getSettingData();
		int mapSize = settingData.getMapSize();
		float leftWeightSum;
		float rightWeightSum;
		float listWeightSum;
		float spaceWeightSum;

		switch (mapSize){
			case 0:
				leftWeightSum = 6.0f;
				rightWeightSum = 4.0f;
				listWeightSum = 4.0f;
				spaceWeightSum = 2.0f;
				break;
			case 1:
				leftWeightSum = 4.0f;
				rightWeightSum = 6.0f;
				listWeightSum = 1.0f;
				spaceWeightSum = 0.0f;
				break;
			case 2:
				leftWeightSum = 2.0f;
				rightWeightSum = 8.0f;
				listWeightSum = 1.0f;
				spaceWeightSum = 0.0f;
				break;
			default:
				leftWeightSum = 0.0f;
				rightWeightSum = 0.0f;
				listWeightSum = 1.0f;
				spaceWeightSum = 0.0f;
				break;
		}

		LinearLayout.LayoutParams layoutParamsLeft = (LinearLayout.LayoutParams)layoutLeft.getLayoutParams();
		layoutParamsLeft.weight = leftWeightSum;
		layoutLeft.setLayoutParams(layoutParamsLeft);

		LinearLayout.LayoutParams layoutParamsRight = (LinearLayout.LayoutParams)layoutRight.getLayoutParams();
		layoutParamsRight.weight = rightWeightSum;
		layoutRight.setLayoutParams(layoutParamsRight);

        LinearLayout.LayoutParams layoutParamsList = (LinearLayout.LayoutParams)graphDataListView.getLayoutParams();
        layoutParamsList.weight = listWeightSum;
        graphDataListView.setLayoutParams(layoutParamsList);

        LinearLayout.LayoutParams layoutParamsSpace = (LinearLayout.LayoutParams)mSpaceRightOfParamList.getLayoutParams();
        layoutParamsSpace.weight = spaceWeightSum;
        mSpaceRightOfParamList.setLayoutParams(layoutParamsSpace);

        // Width and height are reset to 0, replacing any explicit size that the layout listener in
        // onCreateView set on the map.
        ViewGroup.LayoutParams layoutParams = mMapView.getLayoutParams();
        layoutParams.width = 0;
        layoutParams.height = 0;

        mMapView.setLayoutParams(layoutParams);
	}

    /**
     * Returns false when onCreate returned early and no database adapter was obtained. Otherwise
     * it looks up the file base name with the first selected lap's index.
     */
    private boolean isFavorite(){
        boolean isFavoriteData = false;
        if(mMasterDBAdapter != null){
            String baseName = mSelectedFilePath;
            int lapIndex = mSensorsRecordIF.getSelectedLaps(false)[0].getLapIndex();
            isFavoriteData = mMasterDBAdapter.isFavorite(baseName, lapIndex);
        }
        return isFavoriteData;
    }
    /**
     * Flips the stored favorite state and returns the state after the attempt, so the caller can
     * set the toggle to match: a failed remove returns true and a failed add returns false.
     * Without a database adapter it returns false and shows no message.
     */
    private boolean updateFavorite(){
        Context context = this.getContext();
        boolean isFavoriteData = false;
        String baseName = mSelectedFilePath;
        int lapIndex = mSensorsRecordIF.getSelectedLaps(false)[0].getLapIndex();

        if(mMasterDBAdapter != null){
            isFavoriteData = mMasterDBAdapter.isFavorite(baseName, lapIndex);
            if (isFavoriteData) {
                //Favorite Data
                if(mMasterDBAdapter.removeFavorite(baseName, lapIndex)) {
                    isFavoriteData = false;
                    Toast.makeText(context, getString(R.string.msg_delete_favorites), Toast.LENGTH_SHORT).show();

                    //トレジャーイベント
                    TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.GRAPH, TreasureEvent.Event.REMOVE_FAVORITE);
                } else {
                    isFavoriteData = true;
                    Toast.makeText(context, getString(R.string.graph_toast_remove_favorites_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                //Not Favorite Data
                if(mMasterDBAdapter.addFavorite(baseName, lapIndex)){
                    isFavoriteData = true;
                    Toast.makeText(context, getString(R.string.msg_add_favorites), Toast.LENGTH_SHORT).show();

                    //トレジャーイベント
                    TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.GRAPH, TreasureEvent.Event.ENTRY_FAVORITE);
                } else {
                    isFavoriteData = false;
                    Toast.makeText(context, getString(R.string.msg_add_favorites_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return isFavoriteData;
    }

    /**
     * Playback stops whenever the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        pause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonPlayPause:
                if (mIsPlaying) {
                    TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.GRAPH, TreasureEvent.Event.PAUSE);
                    pause();
                } else {
                    TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.GRAPH, TreasureEvent.Event.PLAY);
                    play();
                }
                break;
            case R.id.imageButtonRewind:
                if (mIsPlaying) {
                    pause();
                }
                // Rewind steps back a lap only from the first record; from any later record it
                // returns to the lap start. On the first record of lap 0 nothing happens, which
                // matches the disabled button state.
                if (mCurrentRecordIndex == 0) {
                    if (mCurrentLapIndex != 0) {
                        TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.GRAPH, TreasureEvent.Event.PREV_LAP);
                        changeLap(mCurrentLapIndex - 1);
                    }
                } else {
                    TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.GRAPH, TreasureEvent.Event.RETURN_TOP);
                    mLogDataPlayer.rewind();
                }
                break;
            case R.id.imageButtonForward:
                if (mIsPlaying) {
                    pause();
                }
                // Forward moves to the next lap unless this is the last lap; it never seeks within
                // the lap. Both buttons pause playback first.
                if (mCurrentLapIndex != mLapCount - 1) {
                    TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.GRAPH, TreasureEvent.Event.NEXT_LAP);
                    changeLap(mCurrentLapIndex + 1);
                }
                break;
            default:
                // do nothing...
                break;
        }
    }

    /**
     * 再生
     */
    private void play() {
        // The flag and the icon change even when no player exists.
        mIsPlaying = true;

        if (mLogDataPlayer != null) {
            mLogDataPlayer.start();
        }

        changePlayPauseButtonBackground(R.drawable.pause_button_background_selector);
    }

    /**
     * 一時停止
     */
    private void pause() {
        // Can run before the view exists or after detaching, since the player and the icon helper
        // both check for null. onLapChanged, onPause, seek completion and the buttons all call it.
        mIsPlaying = false;

        if (mLogDataPlayer != null) {
            mLogDataPlayer.stop();
        }

        changePlayPauseButtonBackground(R.drawable.play_button_background_selector);
    }

    /**
     * 再生/一時停止ボタン背景画像の切り替え
     */
    private void changePlayPauseButtonBackground(int drawableId) {
        // getContext() is null once detached, and the button is null when the view was created
        // without storage permission. pause() can still be reached from onPause and listener
        // callbacks.
        if(getContext() != null && mImageButtonPlayPause != null) {
            // A null drawable leaves the current background in place.
            Drawable drawable = getResources().getDrawable(drawableId, getContext().getTheme());
            if (drawable != null) {
                mImageButtonPlayPause.setBackground(drawable);
            }
        }
    }

    /**
     * 再生/一時停止ボタンの状態更新
     */
    private void updatePlayPauseButtonState() {
        // Play is disabled at or past the last record index. With 100 records, index 99 disables
        // it; a count of 0 gives a limit of -1, so the button is disabled.
        if (mImageButtonPlayPause != null) {
            if (mCurrentRecordIndex >= mRecordCount - 1) {
                mImageButtonPlayPause.setEnabled(false);
            } else {
                mImageButtonPlayPause.setEnabled(true);
            }
        }
    }

    /**
     * ↞ボタンの状態更新
     */
    private void updateRewindButtonState() {
        // Enabled unless both the lap index and the record position are 0, the one case where
        // rewind in onClick does nothing.
        if (mImageButtonRewind != null) {
            if (mCurrentLapIndex != 0) {
                mImageButtonRewind.setEnabled(true);
            } else if (mCurrentRecordIndex != 0) {
                mImageButtonRewind.setEnabled(true);
            } else {
                mImageButtonRewind.setEnabled(false);
            }
        }

    }

    /**
     * ↠ボタンの状態更新
     */
    private void updateForwardButtonState() {
        // Enabled only before the last lap, so a lap count of 0 or 1 disables it.
        if (mImageButtonForward != null) {
            if (mCurrentLapIndex < mLapCount - 1) {
                mImageButtonForward.setEnabled(true);
            } else {
                mImageButtonForward.setEnabled(false);
            }
        }
    }

    /**
     * ラップ変更
     *
     * @param lapIndex ラップインデックス
     */
    private void changeLap(int lapIndex) {
        // The lap and position are set on SensorsRecordIF before the file's data is loaded for
        // that lap. Only a successful load goes on to notifyLapChanged.
        SensorsRecordIF.SelectedLap[] selectedLaps = mSensorsRecordIF.getSelectedLaps(false);
        mSensorsRecordIF.setCurrentLap(lapIndex, selectedLaps[0].getFileIndex());
        mSensorsRecordIF.setCurrentPosition(0);

        //Loggerオブジェクトにデータ読み込み
        int result = mSensorsRecordIF.loadSensorsRecordData(selectedLaps[0].getFileIndex());
        // A lap time that does not match the timestamps, or a lap with too many records, shows an
        // error dialog whose OK button finishes the activity.
        if(result == SensorsRecordIF.RET_TIMESTAMP_ERROR){
            //ラップタイムとタイムスタンプ時間が合わない場合エラーを表示して終了
            AlertDialogFragment dialog = AlertDialogFragment.newDialog(
                getString(R.string.msg_laptime_timestamp_error_title),
                getString(R.string.msg_laptime_timestamp_error),
                getString(R.string.btn_ok),
                null
            );
            dialog.setDialogListener(new DialogListener(){
                @Override
                public void onNegativeClick() {
                }
                @Override
                public void onPositiveClick(int group, String event) {
                    getActivity().finish();
                }
            });
            FragmentManager manager = getFragmentManager();
            if(manager != null){
                FragmentTransaction ta = manager.beginTransaction();
                ta.add(dialog, null);
                // commitAllowingStateLoss lets the dialog be added even after the state has been
                // saved, and the null check covers a fragment that is already detached.
                ta.commitAllowingStateLoss();
            }
        }
        else if(result == SensorsRecordIF.RET_READSIZE_OVER){
            //ラップに含まれるレコード数最大数を超えた場合、エラーを表示して終了
            AlertDialogFragment dialog = AlertDialogFragment.newDialog(
                    getString(R.string.msg_record_size_max_over_title),
                    getString(R.string.msg_record_size_max_over),
                    getString(R.string.btn_ok),
                    null
                );
            dialog.setDialogListener(new DialogListener(){
                @Override
                public void onNegativeClick() {
                }
                @Override
                public void onPositiveClick(int group, String event) {
                    getActivity().finish();
                }
            });

            FragmentManager manager = getFragmentManager();
            if(manager != null){
                FragmentTransaction ta = manager.beginTransaction();
                ta.add(dialog, null);
                ta.commitAllowingStateLoss();
            }
        }
        else{
            mSensorsRecordIF.notifyLapChanged();
        }
    }

	/**
	 * Strips a parenthesised part from the row name before the legend selection is logged. The
	 * pattern is greedy, so "ABC (unit)" becomes "ABC" and "A (x) B (y)" becomes "A".
	 */
	private void treasureEventSelLeg(String paramName) {
		/*トレジャーイベント*/
		String alterParam = paramName.replaceAll("\\(.*\\)", "").trim();

		//イベント名
		//イベントを発生させた場所
		//イベントに伴うデータ

		Map<String, Object> transValues = new HashMap<String, Object>();
		transValues.put("Screen", TreasureEvent.Screen.GRAPH);
		transValues.put("Event", TreasureEvent.Event.SELECT_LEGEND);
		transValues.put(TreasureEvent.Parameter.NAME.getValue(), alterParam);
		TreasureEvent.addEvent(transValues);
	}

    /**
     * updateGraphElapsedTime
     */
    private void updateGraphElapsedTime() {
        // Skips the hidden tablet label and a view that was never bound. The text is the chart
        // label for the current position in SensorsRecordIF.
        if(mTextViewGraphElapsedTime != null && mTextViewGraphElapsedTime.getVisibility() == View.VISIBLE) {
            String elapsedTime = mSensorsRecordIF.getChartLabelText(mSensorsRecordIF.getCurrentPosition());
            mTextViewGraphElapsedTime.setText(elapsedTime);
        }
    }
}
