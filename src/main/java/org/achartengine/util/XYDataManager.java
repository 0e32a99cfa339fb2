/*
 * Keeps one set of chart samples, an x value plus up to DISP_GRAPH_NUM y series per sample, in a
 * single shared instance with running minimum and maximum per axis, and turns the samples in the
 * current x range into screen coordinates for drawing. add fills the raw lists, setRangeX picks
 * the visible range, and CalculateCoordinateXY rebuilds the display lists mDispX, mDispY and
 * mDispPosition from it. The arrow logic then works on those display lists: it maps a screen x to
 * a sample index and passes that index to SensorsRecordIF. CalculateCoordinateXY must run before
 * the arrow methods, since they read the display lists it fills.
 */
package org.achartengine.util;

import android.util.SparseBooleanArray;

import com.dalratix.jp.dataviewer.SensorsRecordIF;

import java.util.ArrayList;

public class XYDataManager {
	private static XYDataManager instance = new XYDataManager();
	public static final String DISTANCE_UNITS[] = { "km", "mile" };
	public static final int GRAPH_DISTANCE_UNIT_KM = 0;
	public static final int GRAPH_DISTANCE_UNIT_MPH = 1;
	public static final int GRAPH_TYPE_YEC_ALL = 0;
	public static final int GRAPH_TYPE_YEC_CMP = 1;
	public static final int GRAPH_X_AXIS_TYPE_DIST = 0;
	public static final int GRAPH_X_AXIS_TYPE_TIME = GRAPH_X_AXIS_TYPE_DIST + 1;
	public static final int DISP_GRAPH_NUM = 24;
	public static final int MARKER_MOVE_OLD = 0;
	public static final int MARKER_MOVE_NEW = MARKER_MOVE_OLD + 1;

	/**
	 * Shared record object; the arrow methods push the chosen sample index to it and read the
	 * current index back from it.
	 */
	private SensorsRecordIF mSensorsRecordIF = SensorsRecordIF.getInstance();
	private DoubleList mX = new DoubleList();
	private FloatList mDispX = new FloatList();
	/**
	 * Sample index of each entry in mDispX, in the same order, so a drawn point can be traced back
	 * to mX and mY.
	 */
	private ArrayList<Double> mDispPosition = new ArrayList<Double>();
	private DoubleList[] mY = new DoubleList[DISP_GRAPH_NUM];
	private FloatList[] mDispY = new FloatList[DISP_GRAPH_NUM];
	/**
	 * Starts at Double.MAX_VALUE and mMaxX at -Double.MAX_VALUE, so the first add sets both to
	 * that sample's x.
	 */
	private double mMinX;
	private double mMaxX;
	private double[] mMinY;
	private double[] mMaxY;
	/**
	 * Visible range, used as sample indices into mX by CalculateCoordinateXY, which starts its
	 * walk at mRangeMinX.
	 */
	private double mRangeMaxX;
	private double mRangeMinX;
	/**
	 * Arrow in screen pixels, while mArrowPosition holds the matching sample index.
	 */
	private double mArrowX;
	private double mArrowPosition;
	private float chartDispSize;
	private double mPanXRangePadding;
	private SparseBooleanArray mShowGraphItem = new SparseBooleanArray();
	private SparseBooleanArray mShowCmpGraphItem = new SparseBooleanArray();
	ArrayList<CompareGraphDispInfo> mCompareGraphDispInfos = new ArrayList<CompareGraphDispInfo>();
	private int mGraphType;
	private int mXAxisType;
	private int mDistanceUnit = GRAPH_DISTANCE_UNIT_KM;
	private int mSelectedSensor;
	/**
	 * Stays -1 until CalculateCoordinateXY sets it, as does mArrowDispRatio.
	 */
	private float mDispRatio = -1.0f;
	private float mArrowDispRatio = -1.0f;

	public static XYDataManager getInstance() {
		return instance;
	}

	/**
	 * Fills all DISP_GRAPH_NUM series slots so no mY or mDispY entry is ever null.
	 */
	private XYDataManager() {
		for (int i = 0; i < DISP_GRAPH_NUM; i++) {
			mY[i] = new DoubleList();
			mDispY[i] = new FloatList();
		}
		mMinY = new double[DISP_GRAPH_NUM];
		mMaxY = new double[DISP_GRAPH_NUM];
		this.AllClear();
		// Integer.MAX_VALUE matches neither graph type constant, so isCompareGraphType is false
		// until setGraphType runs.
		mGraphType = Integer.MAX_VALUE;
		mSelectedSensor = -1;
		mDispRatio = -1.0f;
		mArrowDispRatio = -1.0f;
	}

	/**
	 * Same as XYClear, but also resets the arrow and the graph type.
	 */
	public void AllClear() {
		mX.clear();
		mDispX.clear();
		mDispPosition.clear();
		this.mMinX = Double.MAX_VALUE;
		this.mMaxX = -Double.MAX_VALUE;
		this.mArrowX = Float.MIN_VALUE;
		this.mArrowPosition = 0;
		for (int i = 0; i < mY.length; i++) {
			mY[i].clear();
			mDispY[i].clear();
			mMinY[i] = Double.MAX_VALUE;
			mMaxY[i] = -Double.MAX_VALUE;
		}

		mGraphType = Integer.MAX_VALUE;
		mDispRatio = -1.0f;
		mArrowDispRatio = -1.0f;
	}

	public void XYClear() {
		mX.clear();
		mDispX.clear();
		mDispPosition.clear();
		this.mMinX = Double.MAX_VALUE;
		this.mMaxX = -Double.MAX_VALUE;
		for (int i = 0; i < mY.length; i++) {
			mY[i].clear();
			mDispY[i].clear();
			mMinY[i] = Double.MAX_VALUE;
			mMaxY[i] = -Double.MAX_VALUE;
		}

		mDispRatio = -1.0f;
		mArrowDispRatio = -1.0f;
	}
	/**
	 * Clears only the raw data and its bounds; the display lists from the last
	 * CalculateCoordinateXY stay in place.
	 */
	public void XYClearValues() {
		mX.clear();
		this.mMinX = Double.MAX_VALUE;
		this.mMaxX = -Double.MAX_VALUE;
		for (int i = 0; i < mY.length; i++) {
			mY[i].clear();
			mMinY[i] = Double.MAX_VALUE;
			mMaxY[i] = -Double.MAX_VALUE;
		}

	}
	/**
	 * A y array shorter than DISP_GRAPH_NUM fills only its first y.length series; entries past
	 * DISP_GRAPH_NUM are ignored.
	 */
	public void add(double x, double[] y) {
		this.mX.add(x);
		mMinX = Math.min(this.mMinX, x);
		mMaxX = Math.max(this.mMaxX, x);
		for (int i = 0; i < mY.length; i++) {
			if (i > y.length - 1) {
				break;
			}
			this.mY[i].add(y[i]);
			mMinY[i] = Math.min(mMinY[i], y[i]);
			mMaxY[i] = Math.max(mMaxY[i], y[i]);
		}
	}

	public double getMinX() {
		return mMinX;
	}

	public void setMinX(double minX) {
		this.mMinX = minX;
	}

	public double getMaxX() {
		return mMaxX;
	}

	public void setMaxX(double maxX) {
		this.mMaxX = maxX;
	}

	public double getMinY(int seriesIndex) {
		return mMinY[seriesIndex];
	}

	public void setMinY(int seriesIndex, double minY) {
		this.mMinY[seriesIndex] = minY;
	}

	public double getMaxY(int seriesIndex) {
		return mMaxY[seriesIndex];
	}

	public void setMaxY(int seriesIndex, double maxY) {
		this.mMaxY[seriesIndex] = maxY;
	}

	public void setChartDispSize(float size) {
		this.chartDispSize = size;
	}
	/**
	 * Pan padding is half the range width, e.g. 100 to 300 gives center 200 and padding 100.
	 */
	public void setRangeX(double minX,double maxX) {
		this.mRangeMinX = minX;
		this.mRangeMaxX = maxX;
		double center = (this.mRangeMaxX + this.mRangeMinX) / 2.;
		setPanXRangePadding(Math.abs(center - this.mRangeMinX));
	}

	/**
	 * Keeps the caller's object itself, so later changes to it by the caller show up here.
	 */
	public void setShowGraphItem(SparseBooleanArray dispGraphItem) {
		this.mShowGraphItem = dispGraphItem;
	}

	/**
	 * Each true entry in order adds two consecutive chart ids; the loop stops once chartId passes
	 * 10, so at most six entries give ids 0 to 11. Keys of the input are not read.
	 */
	public void setCmpShowGraphItem(SparseBooleanArray dispGraphItem) {
		this.mShowCmpGraphItem.clear();
		int chartId = 0;
		for (int i = 0; i < dispGraphItem.size(); i++) {
			if (dispGraphItem.valueAt(i)) {
				this.mShowCmpGraphItem.append(chartId, true);
				chartId++;
				this.mShowCmpGraphItem.append(chartId, true);
				chartId++;
				if (chartId > 10) {
					break;
				}
			}
		}

	}

	public float[] getRangeX() {
		return mDispX.toArray();
	}

	public double getPanXRangePadding() {
		return mPanXRangePadding;
	}

	public void setPanXRangePadding(double rangeX) {
		mPanXRangePadding = rangeX;
	}

	public float[] getRangeY(int seriesId) {
		return mDispY[seriesId].toArray();
	}

	public FloatList getFloatListRangeX() {
		return mDispX;
	}

	public FloatList getFloatListRangeY(int seriesId) {
		return mDispY[seriesId];
	}

	public float getChartDispSize() {
		return chartDispSize;
	}

	/**
	 * Rebuilds the display lists for the visible range: one point before it, then points across
	 * the width, thinned to about one per pixel, then one point after it. Screen y is flipped so
	 * that min_y lands at disp_max_y.
	 */
	public void CalculateCoordinateXY(int disp_min_x, int disp_max_x,
			int disp_min_y, int disp_max_y, double min_x, double max_x,
			double min_y, double max_y) {
		int sample_num = disp_max_x - disp_min_x;
		double scale_x = sample_num / (mRangeMaxX - mRangeMinX);
		double scale_y = (disp_max_y - disp_min_y) / (max_y - min_y);
		int scalar_range = (int) (mRangeMaxX - mRangeMinX);

		mDispX.clear();
		mDispPosition.clear();
		for (int i = 0; i < mY.length; i++) {
			mDispY[i].clear();
		}
		int interval;
		// When the range holds more samples than pixels, every interval-th sample is taken, e.g.
		// 1000 samples over 200 pixels gives interval 5.
		if (sample_num < scalar_range) {
			interval = scalar_range / sample_num;
		} else {
			interval = 1;
		}
		double position = mRangeMinX;

		double disp_y = 0;

		// one point before the visible range so the line reaches the left edge
		if (position > interval) {
			double prev = position - interval;
			if ((int) prev != (int) position) {
				disp_y = disp_min_x
						+ (mX.get((int) prev) - mRangeMinX)
						* scale_x;

				// The leading point is kept only if it lies less than one chart width left of
				// disp_min_x.
				if (disp_y > disp_min_x - sample_num) {
					mDispX.add((float) disp_y);
					mDispPosition.add(prev);
					for (int i = 0; i < mY.length; i++) {
						mDispY[i].add((float) (disp_max_y - (this.mY[i]
								.get((int) prev) - min_y)
								* scale_y));
					}
				}
			}
		}
		double disp_x = 0;
		int depth_cnt = 0;

		// Ends once a drawn x passes disp_max_x or the index runs past the end of mX; negative
		// indices are stepped over without drawing.
		while (disp_x <= disp_max_x) {
			int step = interval;
			if (0 <= position && position < mX.size()) {
				disp_x = disp_min_x
						+ (mX.get((int) position) - mRangeMinX)
						* scale_x;

				mDispX.add((float) disp_x);
				mDispPosition.add(position);
				for (int i = 0; i < mY.length; i++) {
					mDispY[i].add((float) (disp_max_y - (this.mY[i].get((int) position) - min_y)
							* scale_y));
				}
				// If points are crowding, step jumps ahead by how far the drawn x lags behind
				// disp_min_x + depth_cnt. For example, disp_min_x 10, depth_cnt 5 and drawn x 12.3
				// give a step of 15 - 12 = 3.
				if (disp_x > disp_min_x && depth_cnt + disp_min_x > (int) disp_x) {
					step = depth_cnt + disp_min_x - (int) disp_x;
				}
			}
			position += step;
			if (position >= mX.size()) {
				break;
			}
			if (0 <= position) {
				depth_cnt++;
			}
		}
		// one point after the visible range so the line reaches the right edge
		double next = position + interval;
		if ((int) next != (int) position && (int) next < mX.size()) {
			disp_y = disp_min_x
					+ (mX.get((int) next) - mRangeMinX)
					* scale_x;
			if (disp_y < disp_max_x + sample_num) {
				mDispX.add((float) disp_y);
				mDispPosition.add(next);
				for (int i = 0; i < mY.length; i++) {
					mDispY[i].add((float) (disp_max_y - (this.mY[i].get((int) next) - min_y)
							* scale_y));
				}
			}
		}

		// Share of all samples walked in the visible loop.
		mDispRatio = (float) depth_cnt / (float) mX.size();
		mArrowDispRatio = (float) mArrowX / (float) sample_num;

		// Pixel width the whole data set would take at the current x scale.
		chartDispSize = (float) ((this.mMaxX - this.mMinX) * scale_x);
		double center = (this.mRangeMaxX + this.mRangeMinX) / 2.;
		setPanXRangePadding(Math.abs(center - this.mRangeMinX));
	}

	/**
	 * In compare mode the paired ids built by setCmpShowGraphItem are used in place of the normal
	 * map.
	 */
	public SparseBooleanArray getShowGraphItem() {
		if (mGraphType == GRAPH_TYPE_YEC_CMP) {
			return mShowCmpGraphItem;
		}
		return mShowGraphItem;
	}

	/**
	 * Moves the arrow to the first drawn point at or right of mArrowX and sends that sample index
	 * to the record; if no point lies that far right, nothing changes.
	 */
	public void UpdateArrow() {
		float[] array = mDispX.toArray();
		for (int i = 0; i < array.length; i++) {
			if (array[i] >= getArrowX()) {
				setArrowPosition(mDispPosition.get(i));
				mSensorsRecordIF.setCurrentPositionFromChart(mDispPosition
						.get(i).intValue());
				break;
			}
		}
	}

	public void UpdateArrow(double pos) {
		setArrowX(pos);
		UpdateArrow();
	}

	public double getArrowPosition() {
		return mArrowPosition;
	}

	private void setArrowPosition(double pos) {
		mArrowPosition = pos;
	}

	public double getArrowX() {
		return mArrowX;
	}

	public void setArrowX(double x) {
		mArrowX = x;
	}

	public void updateArrowPosition() {
		setArrowPosition(mSensorsRecordIF.getCurrentPosition());
	}

	/**
	 * Returns the old arrow index, then the index now held by the record, in the order of
	 * MARKER_MOVE_OLD and MARKER_MOVE_NEW.
	 */
	public ArrayList<Double> getMoveOldAndNew() {
		ArrayList<Double> positions = new ArrayList<Double>();
		positions.add(mArrowPosition);
		updateArrowPosition();
		positions.add(mArrowPosition);
		return positions;
	}

	/**
	 * Returns how many pixels the arrow must move to sit over the x value of sample
	 * mArrowPosition, with the scale taken from no - disp_min_x over the range width.
	 */
	public double createNewArrowX(int no, int disp_min_x) {
		double new_pos = disp_min_x
				+ ((no - disp_min_x) / (mRangeMaxX - mRangeMinX))
				* (mX.get((int) mArrowPosition) - mRangeMinX);
		double dist = new_pos - mArrowX;
		return dist;
	}

	public double createNewArrowPosition(double dx, int no, int disp_min_x) {
		double scale = (no - disp_min_x) / (mRangeMaxX - mRangeMinX);
		double dx_ = 0;
		// Clamps the touch to the drawn points, places the arrow and the record there and returns
		// how far the touch was pulled back; mDispX must not be empty.
		if (dx < mDispX.get(0)) {
			dx_ = mDispX.get(0);
		} else if (dx > mDispX.get(mDispX.size() - 1)) {
			dx_ = mDispX.get(mDispX.size() - 1);
		} else {
			dx_ = dx;
		}
		double dist = dx_ - dx;
		// Inverse of the x mapping, e.g. disp_min_x 0, no 100 and range 0 to 200 give scale 0.5,
		// so dx_ 30 becomes position 60.
		double position = (dx_ - disp_min_x) / scale + mRangeMinX;

		setArrowPosition(position);
		mSensorsRecordIF.setCurrentPositionFromChart((int) position);

		return dist;
	}

	/**
	 * Shifts the new range so the arrow keeps its relative place. For example, range 0 to 100 with
	 * the arrow at 40 gives a fraction of 0.4. A new range of 0 to 50 gives new_pos 20, so the
	 * range moves to 20 to 70, where 40 is again at 0.4.
	 */
	public ArrayList<Double> calcZoomRange(double min_x, double max_x) {
		ArrayList<Double> range = new ArrayList<Double>();
		double new_pos = min_x
				+ ((max_x - min_x) * (mArrowPosition - mRangeMinX) / (mRangeMaxX - mRangeMinX));
		min_x = min_x + (mArrowPosition - new_pos);
		max_x = max_x + (mArrowPosition - new_pos);
		range.add(min_x);
		range.add(max_x);
		return range;
	}

	/**
	 * Same mapping as createNewArrowX with x as the scale extent, but returns the pixel itself
	 * rather than a distance.
	 */
	public double checkArrowX(float x, int disp_min_x) {
		double dx = disp_min_x
				+ (x - disp_min_x) / (mRangeMaxX - mRangeMinX)
				* (mX.get((int) mArrowPosition) - mRangeMinX);
		return dx;
	}

	public void setGraphType(int type) {
		mGraphType = type;
	}
	public boolean isCompareGraphType(){
		return (mGraphType == GRAPH_TYPE_YEC_CMP);
	}

	public ArrayList<CompareGraphDispInfo> getCompareGraphDispInfos() {
		return mCompareGraphDispInfos;
	}

	public void setCompareGraphDispInfos(
			ArrayList<CompareGraphDispInfo> compareGraphDispInfos) {
		mCompareGraphDispInfos = compareGraphDispInfos;
	}

	public void setXAxisTimeType(int XAxisType) {
		mXAxisType = XAxisType;
	}

	public boolean isXAxisTimeType() {
		return (mXAxisType == GRAPH_X_AXIS_TYPE_TIME);
	}

	public void SetDistanceUnit(int distanceUnit) {
		mDistanceUnit = distanceUnit;
	}

	/**
	 * The GRAPH_DISTANCE_UNIT constants 0 and 1 double as indices into DISTANCE_UNITS.
	 */
	public String getDistanceUnit() {
		return DISTANCE_UNITS[mDistanceUnit];
	}

	public boolean isDistanceUnitKM() {
		return (mDistanceUnit == GRAPH_DISTANCE_UNIT_KM);
	}

	public void setSelectedSensor(int sensorNo) {
		mSelectedSensor = sensorNo;
	}

	public int getSelectedSensor() {
		return mSelectedSensor;
	}

	public float getDisplayRatio() {
		return mDispRatio;
	}

	public float getArrowDisplayRatio() {
		return mArrowDispRatio;
	}

}
