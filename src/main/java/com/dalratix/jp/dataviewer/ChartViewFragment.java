/*
 * Draws the selected lap's sensor records as 24 overlaid series in an achartengine combined XY
 * chart. createYECChart builds a renderer whose X limits span the lap's record count and fills the
 * shared XYDataManager through resumeChart, which maps each record's raw values into each series'
 * display band with getCalcDispY. createChartView then wraps renderer and dataset in a
 * GraphicalView placed in the activity's graphView layout. The fragment listens to SensorsRecordIF
 * from chart creation until onDestroyView: record changes made elsewhere move the marker line, and
 * a lap change rebuilds the whole chart. Nothing is built without storage permission; once it is
 * granted and the lap has records, each onResume either builds the chart or recomputes its data.
 */
package com.dalratix.jp.dataviewer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.util.SeriesDispInfo;
import com.dalratix.jp.dataviewer.util.Utility;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.DrawChartCompleteListener;
import org.achartengine.util.XYDataManager;

public class ChartViewFragment extends Fragment implements OnSensorsDataChangeListener {
	/**
	 * Initial visible X window, 300 record indices wide, given both to the renderer and to
	 * XYDataManager.
	 */
	private final float X_RANGE_MIN = -150;
	/**
	 * 7 blocks of 100 make 700, the Y maximum that createYECChart passes to the renderer.
	 */
	static final int BLOCK_NUM = 7;
	static final int BLOCK_HEIGHT = 100;
	private final float X_RANGE_MAX = 150;
	private GraphicalView mChartView = null;
	private XYMultipleSeriesRenderer multiRenderer = null;
	private XYMultipleSeriesDataset mDataset = null;
	/**
	 * Both are process-wide singletons, so clearing XYDataManager here clears it for every holder
	 * of the instance.
	 */
	private SensorsRecordIF mSensorsRecordIF = SensorsRecordIF.getInstance();
	private XYDataManager mXYDataManager = XYDataManager.getInstance();
	private Activity mMainActivity = null;

	/**
	 * Display settings per series; the loops read indices 0 to 23, so it must hold at least 24
	 * entries in the fixed slot order that resumeChart uses.
	 */
	private SeriesDispInfo[] mDispInfo  = null;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mMainActivity = getActivity();

		AppApplication app = (AppApplication) mMainActivity.getApplication();

		// Rebuilt from the current settings each time the view is created, with the tablet layout
		// taken into account.
		mDispInfo = SeriesDispInfo.getDispInfo(app.getSettingData(), Utility.isTablet(getActivity()));

		View view = inflater.inflate(R.layout.fragment_chart, container, false);
		// Without storage permission the layout stays empty and no listener is registered.
		// onResume then returns early too, or builds both once permission has been granted.
		if (!Utility.storagePermissionIsGranted(mMainActivity)) {
			return view;
		}

		createChartView();
		mSensorsRecordIF.addListener(this);
		return view;
	}

	private void createChartView() {
		createYECChart();


		// One chart type per series, in the same index order as the series added in
		// createYECChart.
		String[] types = new String[24];
		for (int i = 0; i < 24; i++) {
			types[i] = new String(mDispInfo[i].getmType());
		}
		mChartView = ChartFactory.getCombinedXYChartView(getActivity(), mDataset, multiRenderer, types);
		// The container is found among the activity's views; any earlier chart in it is removed so
		// that a rebuild after a lap change shows only one.
		LinearLayout layout = getActivity().findViewById(R.id.graphView);
		if (layout.getChildCount() != 0) {
			layout.removeAllViews();
		}
		mChartView.getChart().setTabletFlg(Utility.isTablet(getActivity()));
		layout.addView(mChartView);
	}

	@Override
	public void onDestroyView() {
		mSensorsRecordIF.removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!Utility.storagePermissionIsGranted(mMainActivity)) {
			return;
		}

		// getSelectedLaps must return at least one lap; the first one decides which file's records
		// are shown.
		int index = mSensorsRecordIF.getSelectedLaps(false)[0].getFileIndex();
		// With no records nothing is built or refreshed, and mChartView stays as it was.
		if (mSensorsRecordIF.getDispCount(index) == 0) {
			return;
		}

		if (mChartView == null) {
			// The view was created without storage permission: the data and the listener are
			// set up here.
			createYECChart();
			mSensorsRecordIF.addListener(this);
			String[] types = new String[24];
			for (int i = 0; i < 24; i++) {
				types[i] = new String(mDispInfo[i].getmType());
			}
			mChartView = ChartFactory.getCombinedXYChartView(getActivity(), mDataset, multiRenderer, types);
			mChartView.getChart().setTabletFlg(Utility.isTablet(getActivity()));
			LinearLayout layout = getActivity().findViewById(R.id.graphView);
			if (layout.getChildCount() != 0) {
				layout.removeAllViews();
			}
			layout.addView(mChartView);
		} else {
			// The existing view is kept; only its values are recomputed before it is redrawn.
			resumeChart();
			mChartView.repaint();
			// マーカー線の座標を更新する
			mChartView.onMarkerMoveEvent();
		}

	}

	protected void resumeChart() {
		// Both clears run before the loop, so the data manager ends up holding only the current
		// lap's records.
		SeriesDispInfo.clearValYRange();
		mXYDataManager.XYClearValues();

		int index = mSensorsRecordIF.getSelectedLaps(false)[0].getFileIndex();
		long count = mSensorsRecordIF.getDispCount(index);
		// Each record becomes one point set at x equal to its index, with one value per series
		// slot 0 to 23; a lap of 500 records fills x from 0 to 499.
		for (int idx = 0; idx < count; idx++) {
			SensorsRecord record = mSensorsRecordIF.getRecordData(idx, index);
			double[] values = new double[24];
			double x = idx;
			values[4] = getCalcDispY(mDispInfo[4], record.mRPM);
			values[14] = getCalcDispY(mDispInfo[14], record.mAPS);
			values[15] = getCalcDispY(mDispInfo[15], record.mTPS);
			values[3] = getCalcDispY(mDispInfo[3], record.mRSPEED);
			values[2] = getCalcDispY(mDispInfo[2], record.mFSPEED);
			values[23] = getCalcDispY(mDispInfo[23], record.mGpsSpeedKnot);
			values[7] = getCalcDispY(mDispInfo[7], record.mLEAN);
			values[8] = getCalcDispY(mDispInfo[8], record.mPITCH);
			values[16] = getCalcDispY(mDispInfo[16], record.mGEAR);
			values[6] = getCalcDispY(mDispInfo[6], record.mRPRESS);
			values[5] = getCalcDispY(mDispInfo[5], record.mFPRESS);
			values[12] = getCalcDispY(mDispInfo[12], record.mWT);
			values[13] = getCalcDispY(mDispInfo[13], record.mINTT);
			values[11] = getCalcDispY(mDispInfo[11], record.mFUEL);
			values[9] = getCalcDispY(mDispInfo[9], record.mACCX);
			values[10] = getCalcDispY(mDispInfo[10], record.mACCY);
			values[17] = getCalcDispY(mDispInfo[17], record.mTCS);
			values[18] = getCalcDispY(mDispInfo[18], record.mSCS);
			values[19] = getCalcDispY(mDispInfo[19], record.mLIF);
			values[20] = getCalcDispY(mDispInfo[20], record.mLAUNCH);
			// On/off flags are drawn as two levels: true puts the line at the top of the series'
			// band, false at the bottom.
			values[0] = record.mFABS ? mDispInfo[0].getmDispYmax() : mDispInfo[0].getmDispYmin();
			values[1] = record.mRABS ? mDispInfo[1].getmDispYmax() : mDispInfo[1].getmDispYmin();
			// Analog 2種だけ変換で処理を作る
			values[21] = getCalcDispY(mDispInfo[21], mDispInfo[21].getAnalogRecordValue(record.mAIN1));
			values[22] = getCalcDispY(mDispInfo[22], mDispInfo[22].getAnalogRecordValue(record.mAIN2));
			mXYDataManager.add(x, values);
		}
	}

	/**
	 * Builds a fresh renderer and dataset for the current lap, with X limits from 0 to the record
	 * count and Y limits from 0 to 700; AllClear runs before resumeChart so no points from the
	 * previous lap remain.
	 */
	protected void createYECChart() {
		multiRenderer = null;
		mDataset = null;

		int index = mSensorsRecordIF.getSelectedLaps(false)[0].getFileIndex();
		multiRenderer = createXYMultipleSeriesRenderer(0.0, mSensorsRecordIF.getDispCount(index), 0.0, 700.0);

		mDataset = new XYMultipleSeriesDataset();
		mXYDataManager.AllClear();
		resumeChart();

		float width = getResources().getDimension(R.dimen.graph_line_size);
		// The series added here carry no points of their own, since resumeChart puts the values
		// into XYDataManager. Each renderer is inserted at the series' display sequence number,
		// not its array index, which sets the renderer order.
		for (int idx = 0; idx < 24; idx++) {
			XYSeries series = new XYSeries(mDispInfo[idx].getmTitle());
			mDataset.addSeries(series);

			XYSeriesRenderer render = getXYSeriesRender(mDispInfo[idx].getmColor(), width, mDispInfo[idx]);
			multiRenderer.addSeriesRenderer(mDispInfo[idx].getmDispSeqNo(), render);
		}
	}

	/**
	 * Maps target linearly from the series' value range onto its display band and clamps the
	 * result. Example, with a top of 200 that is not SENSOR_DISPY_MAX: band 100 to 200 and range 0
	 * to 10000 give a scale of 0.01, so target 2500 yields 100 + 2500 x 0.01 = 125; target 12000
	 * yields 220, cut to 200; target -500 yields 95, raised to 100.
	 */
	protected double getCalcDispY(SeriesDispInfo dispInfo, double target) {

		SeriesDispInfo.YRange yRange = dispInfo.getValYRange();

		double dispY = dispInfo.getmDispYmin()
				+ (target - yRange.Ymin) * getScale(dispInfo.getmDispYmin(), dispInfo.getmDispYmax(), yRange.Ymin, yRange.Ymax);
		// A band that reaches SENSOR_DISPY_MAX keeps its values SENSOR_DISPY_MARGIN below that
		// top.
		if (SeriesDispInfo.SENSOR_DISPY_MAX == dispInfo.getmDispYmax()) {
			dispY = Math.min(dispY, dispInfo.getmDispYmax() - SeriesDispInfo.SENSOR_DISPY_MARGIN);
		} else {
			dispY = Math.min(dispY, dispInfo.getmDispYmax());
		}
		dispY = Math.max(dispY, dispInfo.getmDispYmin());
		return dispY;
	}

	/**
	 * Zoom and pan act on the X axis only, with both the zoom limits and the pan limits set to
	 * xmin to xmax and ymin to ymax.
	 */
	protected XYMultipleSeriesRenderer createXYMultipleSeriesRenderer(double xmin, double xmax, double ymin, double ymax) {
		XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
		multiRenderer.setXRoundedLabels(false);

		multiRenderer.setShowTickMarks(true);

		multiRenderer.setAxesColor(Color.GRAY);
		multiRenderer.setLabelsColor(Color.GRAY);

		multiRenderer.setZoomRate(1.3f);
		multiRenderer.setXLabelsAngle(0f);

		// 線がガタガタするのを滑らかにする
		multiRenderer.setAntialiasing(true);

		multiRenderer.setZoomButtonsVisible(true);
		//X軸のみズーム許可
		multiRenderer.setZoomEnabled(true, false);
		multiRenderer.setZoomLimits(new double[] { xmin, xmax, ymin, ymax });
		//ズームレベル最大時のX軸の表示可能範囲
		multiRenderer.setZoomRangeLimits(new double[]{1.0, 600.0, ymin, ymax});
		// グラフが動く範囲(パンのリミット=グラフの範囲)
		multiRenderer.setPanLimits(new double[] { xmin, xmax, ymin, ymax });
		multiRenderer.setShowLabels(true);
		multiRenderer.setShowLegend(false);
		// パン有効
		multiRenderer.setPanEnabled(true, false);
		multiRenderer.setXAxisMin(xmin);
		// ranges: x min, x max, y min, y max
		multiRenderer.setRange(new double[] { X_RANGE_MIN, X_RANGE_MAX, ymin, ymax });
		// The data manager is given the same initial X window as the renderer.
		mXYDataManager.setRangeX(X_RANGE_MIN, X_RANGE_MAX);
		// グリッド表示
		multiRenderer.setShowGrid(true);
		//X軸のラベルの数
		multiRenderer.setXLabels(4);
		multiRenderer.setLabelsTextSize(getResources().getDimension(R.dimen.text_graph_size));
		multiRenderer.setLabelsTextSizeSmall(getResources().getDimension(R.dimen.text_graph_size_small));
		multiRenderer.setBarSpacing(0);
		// マージンをとる
		multiRenderer.setMargins(new int[] { (int) getResources().getDimension(R.dimen.graph_margin_size_top),
				(int) getResources().getDimension(R.dimen.graph_margin_size_left),
				(int) getResources().getDimension(R.dimen.graph_margin_size_bottom),
				(int) getResources().getDimension(R.dimen.graph_margin_size_right) });
		multiRenderer.setCurrentLineSize(getResources().getDimension(R.dimen.graph_line_size));
		multiRenderer.setCurrentLineColor(Color.GRAY);

		//Xズーム用のボタン(＋−)を非表示
		multiRenderer.setZoomButtonsVisible(false);

		return multiRenderer;
	}

	protected XYSeriesRenderer getXYSeriesRender(int color, float width, SeriesDispInfo serInfo) {
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setColor(color);
		renderer.setLineWidth(width);
		// Series at or after BASIC_SERIES_NUM in list order get setSettingData(true); the others
		// keep the renderer's default.
		if (serInfo.getmListSeqNo() >= SeriesDispInfo.BASIC_SERIES_NUM) {
			renderer.setSettingData(true);
		}
		return renderer;
	}

	@Override
	public void onRecordChanged(SensorsRecordIF.REC_CHANGE_FROM from) {
		// Changes reported by the chart itself are skipped; any other source moves the marker
		// line, and nothing happens before the chart exists.
		if (from != SensorsRecordIF.REC_CHANGE_FROM.RECORD_CHANGE_FROM_CHART) {
			if (mChartView != null) {
				// マーカー線の座標を更新する
				mChartView.onMarkerMoveEvent();
			}
		}
	}

	@Override
	public void onRecordSeekComplete() {
	}

	public void repaint() {
		// Does nothing until the chart view has been created.
		if (mChartView != null) {
			mChartView.repaint();
		}
	}

	@Override
	public void onLapChanged() {
		// Rebuilds renderer, data and view for the new lap, since the X limits depend on its
		// record count.
		createChartView();
	}

	public void addDrawChartCompleteListener(DrawChartCompleteListener completeListener) {
		// A listener passed before the chart exists is dropped, not kept for later.
		if (mChartView != null) {
			mChartView.addDrawChartCompleteListener(completeListener);
		}
	}

	protected double getScale(int vmin, int vmax, double rmin, double rmax) {
		// Display units per value unit: a band of 100 to 200 over a range of 0 to 10000 gives 100
		// / 10000 = 0.01.
		return ((double) vmax - vmin) / (rmax - rmin);
	}
}
