/*
 * Draws a stacked comparison chart of up to five checked sensor channels, each in its own 100-unit
 * band of a 0–500 Y axis, with one series for the compared lap and one for the master lap.
 * createYECChart reads the checked sensors and both laps, turns each sample index into band
 * coordinates through getCmpCalcDispY, and hands the per-index arrays and the sensor list to the
 * shared XYDataManager singleton. createChartView then builds a combined chart view from the
 * renderer, dataset and graph types and places it in the activity's compareGraphView layout. The
 * chart is built only once storage permission is granted, either in onCreateView or later in
 * onResume. The fragment listens to SensorsRecordIF so that it moves the marker when a record
 * changes and rebuilds the chart when the lap changes.
 */
package com.dalratix.jp.dataviewer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.util.SeriesDispInfo;
import com.dalratix.jp.dataviewer.util.Utility;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.DrawChartCompleteListener;
import org.achartengine.util.CompareGraphDispInfo;
import org.achartengine.util.XYDataManager;

/**
 * Each shown graph has two series, compare lap then master lap, so COMPARE_GRAPH_NUM equals
 * DISPLAY_SENSORS_NUM times 2. BLOCK_HEIGHT is the Y span of one band, giving a total Y range of 5
 * * 100 = 500.
 */
public class CompareChartViewFragment extends Fragment implements OnSensorsDataChangeListener {

	// 10個のグラフを表示する。
	static final int COMPARE_GRAPH_NUM = 10;
	// 各グラフのサイズ。
	static final int BLOCK_HEIGHT = 100;
	// グラフの表示件数（全比較用）
	static final int DISPLAY_SENSORS_NUM = 5;

	/**
	 * Initial visible X window for the renderer; the same bounds are also passed to
	 * mXYDataManager.setRangeX so the data manager matches the view.
	 */
	private final float X_RANGE_MIN = -150;
	private final float X_RANGE_MAX = 150;

	// データ取得インスタンス
	private SensorsRecordIF mSensorsRecordIF = SensorsRecordIF.getInstance();
	// Chartとか
	private GraphicalView mChartView = null;
	/**
	 * Both are replaced with new instances on every createYECChart call and must exist before
	 * getCombinedXYChartView is called.
	 */
	private XYMultipleSeriesRenderer multiRenderer = null;
	private XYMultipleSeriesDataset mDataset = null;
	/**
	 * Process-wide singleton; every clear and add here changes the data shared with the chart
	 * code.
	 */
	private XYDataManager mXYDataManager = XYDataManager.getInstance();

	// グラフの種類
	private String[] mGraphTypes = new String[COMPARE_GRAPH_NUM];

	// 「全比較表示」の各グラフの名前等
	private SeriesDispInfo[] mDispInfo = null;
	
	// 全比較Activity
	private Activity mMainActivity;

	// チェックしたデータを保持する
	SparseBooleanArray mShowCmpGraphItem = null;

    /**
     * Always inflates the layout, but builds the chart and registers the record listener only when
     * storage permission is granted; otherwise onResume does that work later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        mMainActivity = getActivity();

        AppApplication app = (AppApplication) mMainActivity.getApplication();

        // mDispInfo is indexed by display sequence number and must be loaded before any chart
        // building, because isShowGraph and getCmpCalcDispY read it.
        mDispInfo = SeriesDispInfo.getDispInfo(app.getSettingData(), Utility.isTablet(getActivity()));

        View v = inflater.inflate(
            R.layout.fragment_compare_chart,
            container,
            false);

        if (Utility.storagePermissionIsGranted(getActivity())) {
            createChartView();
            mSensorsRecordIF.addListener(this);
        }

        return v;
    }

	/**
	 * On a restart with an existing chart, only the XY data is cleared and refilled; the view
	 * itself is not recreated.
	 */
	@Override
	public void onStart() {
		if (mChartView != null) {
			mXYDataManager.XYClear();
			createYECChart();
		}

		super.onStart();
	}

	/**
	 * Rebuilds everything from scratch; it is also used by onLapChanged, so it can run many times
	 * on the same layout.
	 */
	private void createChartView() {
		mXYDataManager.AllClear();

		// Must run before getCombinedXYChartView because it creates mDataset, multiRenderer and
		// fills mGraphTypes, which the factory call takes.
		createYECChart();

		mChartView = ChartFactory.getCombinedXYChartView(getActivity(),
				mDataset, multiRenderer, mGraphTypes);

        mChartView.getChart().setTabletFlg(Utility.isTablet(getActivity()));

		LinearLayout layout = getActivity().findViewById(R.id.compareGraphView);
		// すでに入っている場合はいったん消す
		if (layout.getChildCount() != 0) {
			// Removing old children stops a second chart view from stacking under the first when
			// this method runs again after a lap change.
			layout.removeAllViews();
		}
		layout.addView(mChartView);
	}

	/**
	 * Unregisters the listener added in onCreateView or onResume so that record events no longer
	 * reach this fragment after its view is gone.
	 */
	@Override
	public void onDestroyView() {
        mSensorsRecordIF.removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

        if (Utility.storagePermissionIsGranted(getActivity())) {
            // A null view here means permission was granted after onCreateView ran, so the full
            // build is done now; an existing view only needs a redraw and a marker refresh.
            if (mChartView == null) {
                // The view was created without storage permission: the data and the listener
                // are set up here, as onCreateView does.
                mXYDataManager.AllClear();
                createYECChart();
                mSensorsRecordIF.addListener(this);
                mChartView = ChartFactory.getCombinedXYChartView(getActivity(),
                        mDataset, multiRenderer, mGraphTypes);
                mChartView.getChart().setTabletFlg(Utility.isTablet(getActivity()));
                LinearLayout layout = getActivity().findViewById(R.id.compareGraphView);
                // すでに入っている場合はいったん消す
                if (layout.getChildCount() != 0) {
                    layout.removeAllViews();
                }
                layout.addView(mChartView);
            } else {
                mChartView.repaint();
                mChartView.onMarkerMoveEvent();
            }
        }
	}

	/**
	 * Rebuilds the renderer, the dataset and the data manager contents for the master lap against
	 * the first selected lap. It must run after mDispInfo is set and before a chart view is
	 * created from its output.
	 */
	protected void createYECChart() {

		// チェックしたデータを取得
		AppApplication app = (AppApplication) getActivity().getApplication();
		// Y軸の範囲を設定/取得するので描画前に必ず呼び出すこと。
		SeriesDispInfo.clearValYRange();
		mShowCmpGraphItem = app.getShowCmpGraphItem();

		// The master lap gives the base series; selLap[0] decides the compared lap.
		int basicFile = mSensorsRecordIF.getMasterFileIndex();
		int basicLap = mSensorsRecordIF.getMasterLapIndex();
		SensorsRecordIF.SelectedLap[] selLap = mSensorsRecordIF.getSelectedLaps(true);

		int compareFile;
		int compareLap;

		// If the first selected lap is the master itself, the compare indices are set to -1
		// instead of its file and lap.
		if (selLap[0].getState() == SensorsRecordIF.SelectedState.MASTER) {
			compareFile = -1;
			compareLap = -1;
		} else {
			compareFile = selLap[0].getFileIndex();
			compareLap = selLap[0].getLapIndex();
		}

		int dispCountBasic = mSensorsRecordIF.getDispCount(basicFile, basicLap);
		int dispCountCmp = mSensorsRecordIF.getDispCount(compareFile, compareLap);

		// The X extent is the longer of the two laps, e.g. 1200 master points and 900 compare
		// points give xnum = 1200.
		int xnum = dispCountBasic;
		if (xnum <= dispCountCmp) {
			xnum = dispCountCmp;
		}
		// Y spans 0 to 5 * 100 = 500, one band per possible graph.
		multiRenderer = createXYMultipleSeriesRenderer(0, xnum, 0, DISPLAY_SENSORS_NUM
				* BLOCK_HEIGHT);
		mDataset = new XYMultipleSeriesDataset();

		mXYDataManager.setGraphType(XYDataManager.GRAPH_TYPE_YEC_CMP);
		// Timestamp-parsed master files get a time X axis; every other parse type uses distance.
		if (mSensorsRecordIF.getParseType(basicFile) == LoggerFile.ParseType.TIMEStAMP)
			mXYDataManager.setXAxisTimeType(XYDataManager.GRAPH_X_AXIS_TYPE_TIME);
		else
			mXYDataManager.setXAxisTimeType(XYDataManager.GRAPH_X_AXIS_TYPE_DIST);

		double[] ydata_cmp;
		// One value array per sample index i; each array holds one compare/master pair per shown
		// graph.
		for (int i = 0; i < xnum; i++) {
			ydata_cmp = new double[COMPARE_GRAPH_NUM];
			// 比較ラップの現在点(Index:i)の各センサレコード
			SensorsRecord compareRecord = mSensorsRecordIF.getRecordData(i, compareFile, compareLap);
			// 基準ラップの現在時点(Index:i)の各センサレコード
			SensorsRecord masterRecord = mSensorsRecordIF.getRecordData(i, basicFile, basicLap);

			// 各グラフの値をセット（1グラフにつき比較ラップ・基準ラップの2系列）
			double ydata_tmp;
			// index is the next free slot in ydata_cmp, and graphCount is the number of graphs
			// placed so far, which also picks each graph's band.
			int index = 0;
			int graphCount = 0;
			// The order of these blocks fixes the top-to-bottom order: the first checked sensor
			// goes to band 0 (400–500), the next to band 1, and so on. isShowGraph stops after
			// five graphs.
			if (isShowGraph(mShowCmpGraphItem, 4, graphCount)) {
				ydata_tmp = compareRecord.mRPM;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[4], ydata_tmp,
						graphCount); // 比較ラップ
				ydata_tmp = masterRecord.mRPM;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[4], ydata_tmp,
						graphCount); // 基準ラップ
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 14, graphCount)) {
				ydata_tmp = compareRecord.mAPS;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[14], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mAPS;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[14], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 15, graphCount)) {
				ydata_tmp = compareRecord.mTPS;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[15], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mTPS;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[15], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 3, graphCount)) {
				ydata_tmp = compareRecord.mRSPEED;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[3], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mRSPEED;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[3], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 2, graphCount)) {
				ydata_tmp = compareRecord.mFSPEED;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[2], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mFSPEED;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[2], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 23, graphCount)) {
				ydata_tmp = compareRecord.mGpsSpeedKnot;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[23], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mGpsSpeedKnot;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[23], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 16, graphCount)) {
				ydata_tmp = compareRecord.mGEAR;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[16], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mGEAR;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[16], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 7, graphCount)) {
				ydata_tmp = compareRecord.mLEAN;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[7], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mLEAN;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[7], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 8, graphCount)) {
				ydata_tmp = compareRecord.mPITCH;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[8], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mPITCH;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[8], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 6, graphCount)) {
				ydata_tmp = compareRecord.mRPRESS;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[6], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mRPRESS;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[6], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 5, graphCount)) {
				ydata_tmp = compareRecord.mFPRESS;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[5], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mFPRESS;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[5], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 12, graphCount)) {
				ydata_tmp = compareRecord.mWT;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[12], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mWT;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[12], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 13, graphCount)) {
				ydata_tmp = compareRecord.mINTT;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[13], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mINTT;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[13], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 11, graphCount)) {
				ydata_tmp = compareRecord.mFUEL;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[11], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mFUEL;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[11], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 9, graphCount)) {
				ydata_tmp = compareRecord.mACCX;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[9], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mACCX;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[9], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 10, graphCount)) {
				ydata_tmp = compareRecord.mACCY;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[10], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mACCY;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[10], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 21, graphCount)) {
				// Analog inputs are first converted by their display info's getAnalogRecordValue
				// and only then scaled into the band.
				ydata_tmp = mDispInfo[21]
						.getAnalogRecordValue(compareRecord.mAIN1);
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[21], ydata_tmp,
						graphCount);
				ydata_tmp = mDispInfo[21]
						.getAnalogRecordValue(masterRecord.mAIN1);
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[21], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 22, graphCount)) {
				ydata_tmp = mDispInfo[22]
						.getAnalogRecordValue(compareRecord.mAIN2);
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[22], ydata_tmp,
						graphCount);
				ydata_tmp = mDispInfo[22]
						.getAnalogRecordValue(masterRecord.mAIN2);
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[22], ydata_tmp,
						graphCount);
				graphCount++;
			}
			// YEC-X
			if (isShowGraph(mShowCmpGraphItem, 17, graphCount)) {
				ydata_tmp = compareRecord.mTCS;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[17], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mTCS;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[17], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 18, graphCount)) {
				ydata_tmp = compareRecord.mSCS;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[18], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mSCS;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[18], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 19, graphCount)) {
				ydata_tmp = compareRecord.mLIF;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[19], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mLIF;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[19], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 20, graphCount)) {
				ydata_tmp = compareRecord.mLAUNCH;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[20], ydata_tmp,
						graphCount);
				ydata_tmp = masterRecord.mLAUNCH;
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[20], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 0, graphCount)) {
				// Boolean flags are plotted as 1 or 0 within the band's range.
				ydata_tmp = (compareRecord.mFABS ? 1 : 0);
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[0], ydata_tmp,
						graphCount);
				ydata_tmp = (masterRecord.mFABS ? 1 : 0);
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[0], ydata_tmp,
						graphCount);
				graphCount++;
			}
			if (isShowGraph(mShowCmpGraphItem, 1, graphCount)) {
				ydata_tmp = (compareRecord.mRABS ? 1 : 0);
				ydata_cmp[index++] = getCmpCalcDispY(
						mDispInfo[1], ydata_tmp,
						graphCount);
				ydata_tmp = (masterRecord.mRABS ? 1 : 0);
				// No post-increment or graphCount change is needed because this is the last pair
				// written.
				ydata_cmp[index] = getCmpCalcDispY(
						mDispInfo[1], ydata_tmp,
						graphCount);
			}
			// With fewer than five graphs checked, the unused slots keep Java's default 0.0.
			mXYDataManager.add(i, ydata_cmp);
		}
		// 線幅の取得
		float lineWidth = getResources().getDimension(R.dimen.graph_line_size);

		// Series slots alternate: even slots (the compare value in each pair) are drawn light
		// blue, odd slots (the master value) red.
		for (int cnt = 0; cnt < COMPARE_GRAPH_NUM; cnt++) {

			// Each series starts empty; the per-index values were handed to mXYDataManager in the
			// loop above.
			mDataset.addSeries(new XYSeries(""));

			int graphColor = Color.rgb(0, 176, 255);
			if (cnt % 2 != 0)
				graphColor = Color.RED;

			mGraphTypes[cnt] = "Cubic";

			XYSeriesRenderer seriesRenderer = getXYSeriesRender(graphColor,
					lineWidth, false);
			multiRenderer.addSeriesRenderer(cnt, seriesRenderer);
		}
		// 表示するセンサの情報をセット
		mXYDataManager
				.setCompareGraphDispInfos(getSensorsDispInfos(mShowCmpGraphItem));
	}

	/**
	 * センサ値を全比較グラフの描画用Y座標に変換する
	 * 
	 * @param comDispInfo
	 *            グラフの名前等
	 * @param resval
	 *            センサデータ1つ
	 * @param index
	 *            上から何番目のグラフか
	 * @return 描画用Y座標
	 */
	protected double getCmpCalcDispY(SeriesDispInfo comDispInfo,
			double resval, int index) {

		// 表示マージンの変換
		SeriesDispInfo.YRange yrange = comDispInfo.getValYRange();

		// y = k * (x - Ymin) + xRangeYMin
		// k = (xRangeYMax - xRangeYMin) / (Ymax - Ymin)
		// ここでは指定されている最大値、最小値の範囲内に収まるやり方で変換する。
		int xRangeYMin = (DISPLAY_SENSORS_NUM - 1 - index) * BLOCK_HEIGHT;
		// The band for graph n runs from (4 - n) * 100 to (5 - n) * 100, so graph 0 is the top
		// band 400–500 and graph 4 is the bottom band 0–100.
		int xRangeYMax = (DISPLAY_SENSORS_NUM - index) * BLOCK_HEIGHT;
		// k maps the sensor's full Y range onto the 100-unit band.
		double k = getScale(xRangeYMin, xRangeYMax, yrange.Ymin, yrange.Ymax);
		int translationRatio = 3;
		// Example: Ymin 0, Ymax 10000, resval 5000 and index 1 give a band of 300–400 and k =
		// 0.01, so yepos = 5000 * 0.01 + 300 = 350.
		double yepos = (resval - yrange.Ymin) * k + xRangeYMin;
		// 最上段のグラフは上端より少し下でクリップする
		if (500 == xRangeYMax) {
			// Only the top band is capped at 497 instead of 500; lower bands are capped at their
			// upper edge.
			yepos = Math.min(yepos, xRangeYMax - translationRatio);
		} else {
			yepos = Math.min(yepos, xRangeYMax);
		}
		// Values below Ymin are clamped to the band's lower edge, so a graph never draws into the
		// band below it.
		yepos = Math.max(yepos, xRangeYMin);

		return yepos;
	}

	/**
	 * Zooming and panning are enabled only along X; pan and zoom limits use the given extents, and
	 * the initial view is the fixed X window over the full Y range.
	 */
	protected XYMultipleSeriesRenderer createXYMultipleSeriesRenderer(
			double xMin, double xMax, double yMin, double yMax) {
		XYMultipleSeriesRenderer aMultiRenderer = new XYMultipleSeriesRenderer();

		// view上で行うプロットポイントの数値丸め処理（非表示）
		aMultiRenderer.setXRoundedLabels(false);

		// 目盛りを表示する
		aMultiRenderer.setShowTickMarks(true);

		// 軸の色、ラベルの色を設定
		aMultiRenderer.setAxesColor(Color.GRAY);
		aMultiRenderer.setLabelsColor(Color.GRAY);

		// ズーム倍率
		aMultiRenderer.setZoomRate(1.3f);
		// x軸ラベル角度。
		aMultiRenderer.setXLabelsAngle(0.0f);
		// アンチエイリアス
		aMultiRenderer.setAntialiasing(true);
		aMultiRenderer.setZoomButtonsVisible(true);

		// 画面zoomの範囲を制限する（x軸）
		aMultiRenderer.setZoomEnabled(true, false);
		// Zoom can reach from xMin to xMax, while setZoomRangeLimits keeps the visible X width
		// between 1 and 600.
		aMultiRenderer.setZoomLimits(new double[] { xMin, xMax, yMin, yMax });
		aMultiRenderer.setZoomRangeLimits(new double[] { 1, 600, yMin, yMax });

		// スクロールさせる範囲の制限
		aMultiRenderer.setPanLimits(new double[] { xMin, xMax, yMin, yMax });

		// ラベル表示の設定
		aMultiRenderer.setShowLabels(true);

		// 凡例は表示しない
		aMultiRenderer.setShowLegend(false);

		// パン可否（x軸方向）
		aMultiRenderer.setPanEnabled(true, false);

		// Y軸含めて動かす範囲(横方向）
		aMultiRenderer.setXAxisMin(xMin);
		// 表示範囲
		aMultiRenderer.setRange(new double[] { X_RANGE_MIN, X_RANGE_MAX, yMin,
				yMax });
		// Keeps the data manager's X range the same as the renderer's initial range.
		mXYDataManager.setRangeX(X_RANGE_MIN, X_RANGE_MAX);

		// グリッドを表示
		aMultiRenderer.setShowGrid(true);

		// ラベル数とラベルのテキストのサイズを指定する。
		aMultiRenderer.setXLabels(4);
		aMultiRenderer.setYLabels(10);
		aMultiRenderer.setLabelsTextSize(getResources().getDimension(
				R.dimen.text_graph_size));
		aMultiRenderer
				.setLabelsTextSizeSmall(getResources().getDimension(
						R.dimen.text_graph_size_small));
		// 端の空き
		aMultiRenderer.setMargins(new int[] {
				(int) getResources().getDimension(R.dimen.graph_margin_size_top),
				(int) getResources()
						.getDimension(R.dimen.graph_margin_size_left),
				(int) getResources().getDimension(
						R.dimen.graph_margin_size_bottom),
				(int) getResources().getDimension(
						R.dimen.graph_margin_size_right) });

		aMultiRenderer.setCurrentLineSize(getResources().getDimension(
				R.dimen.graph_line_size));
		aMultiRenderer.setCurrentLineColor(-7829368);

		// This later call overrides the earlier setZoomButtonsVisible(true), so the zoom buttons
		// end up hidden.
		aMultiRenderer.setZoomButtonsVisible(false);
		return aMultiRenderer;
	}

	/**
	 * 系列の描画設定を作成する
	 * 
	 * @param color
	 *            線の色
	 * @param lineWidth
	 *            線の太さ
	 * @param isLine
	 *            未使用
	 * @return 系列の描画設定
	 */
	protected XYSeriesRenderer getXYSeriesRender(int color, float lineWidth,
			boolean isLine) {
		// Only the color and the line width are set; every other style keeps the renderer's
		// defaults.
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setColor(color);
		renderer.setLineWidth(lineWidth);
		return renderer;
	}

	/**
	 * Changes reported from the chart itself are skipped, and any other source only moves the
	 * marker, with no rebuild of the data.
	 */
	@Override
	public void onRecordChanged(SensorsRecordIF.REC_CHANGE_FROM from) {
		// 再描画要求
		if (from != SensorsRecordIF.REC_CHANGE_FROM.RECORD_CHANGE_FROM_CHART) {
			// マーカー位置を更新する。
			if (mChartView != null) {
				mChartView.onMarkerMoveEvent();
			}
		}
	}

	/**
	 * Does nothing until a chart view exists, e.g. before storage permission is granted.
	 */
	public void repaint() {
		if (mChartView != null) {
			mChartView.repaint();
		}
	}

	/**
	 * Seek completion needs no action here; marker updates come through onRecordChanged.
	 */
	@Override
	public void onRecordSeekComplete() {
	}

	/**
	 * A lap change alters the master and compare laps, so the whole chart is rebuilt rather than
	 * just redrawn.
	 */
	@Override
	public void onLapChanged() {
		createChartView();
	}

	/**
	 * listSeqNo is an index into mDispInfo; the key checked in graphItem is that entry's own list
	 * sequence number. Returns false once five graphs are placed, or when no selection exists.
	 */
	private boolean isShowGraph(SparseBooleanArray graphItem, int listSeqNo,
			int count) {
		if (count == DISPLAY_SENSORS_NUM) {
			return false;
		}
		if (graphItem == null) {
			return false;
		}
		return graphItem.get(mDispInfo[listSeqNo].getmListSeqNo());
	}

	/**
	 *
	 * @param graphItem
	 * @return チェックされたセンサの表示順番号と名前の一覧
	 */
	private ArrayList<CompareGraphDispInfo> getSensorsDispInfos(
			SparseBooleanArray graphItem) {

		// Only keys whose stored value is true are added, in the ascending key order that
		// SparseBooleanArray keeps. Each key is mapped back to a display sequence number to fetch
		// its title.
		ArrayList<CompareGraphDispInfo> dispInfosNameId = new ArrayList<CompareGraphDispInfo>();
		for (int i = 0; i < graphItem.size(); i++) {
			int listSeqNo = graphItem.keyAt(i);
			if (graphItem.get(listSeqNo)) {
				CompareGraphDispInfo compareGraphDispInfo = new CompareGraphDispInfo();
				int seq = SeriesDispInfo.getDispSeqFromListSeqNo(listSeqNo);
				SeriesDispInfo dispInfo = mDispInfo[seq];
				compareGraphDispInfo.mSensorDispSeqNo = seq;
				compareGraphDispInfo.mSensorLongName = dispInfo.getmTitle();
				dispInfosNameId.add(compareGraphDispInfo);
			}
		}
		return dispInfosNameId;
	}

	/**
	 * Listeners added before a chart view exists are not stored anywhere.
	 */
	public void addDrawChartCompleteListener(
			DrawChartCompleteListener mDrawChartCompleteListener) {
		if (mChartView != null) {
			mChartView.addDrawChartCompleteListener(mDrawChartCompleteListener);
		}
	}

	/**
	 * Screen span over source span, e.g. a band of 300–400 over a source range of 0–10000 gives
	 * 100 / 10000 = 0.01.
	 */
	protected double getScale(int screenMin, int screenMax,
			double sourceMin, double sourceMax) {
		return ((double) screenMax - screenMin) / (sourceMax - sourceMin);
	}
}
