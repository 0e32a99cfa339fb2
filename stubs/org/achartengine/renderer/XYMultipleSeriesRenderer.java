// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * How an XY chart is drawn: the visible range {minX, maxX, minY, maxY}, pan and zoom, margins
 * {top, left, bottom, right}, grid, labels, the marker line and one renderer per series.
 */
public class XYMultipleSeriesRenderer {
  private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
  private final double[] mRange = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
  private double[] mPanLimits;
  private double[] mZoomRangeLimits;
  private boolean mPanXEnabled;
  private boolean mZoomXEnabled;
  private boolean mAntialiasing;
  private boolean mShowTickMarks;
  private boolean mShowLabels;
  private boolean mShowGrid;
  private int mAxesColor;
  private int mLabelsColor;
  private int mXLabels;
  private int mYLabels;
  private float mLabelsTextSize;
  private float mLabelsTextSizeSmall;
  private int[] mMargins = { 0, 0, 0, 0 };
  private float mCurrentLineSize = 1;
  private int mCurrentLineColor;
  private static final int SELECTABLE_BUFFER = 15;

  public void addSeriesRenderer(int index, SimpleSeriesRenderer renderer) {
    mRenderers.add(index, renderer);
  }

  public SimpleSeriesRenderer getSeriesRendererAt(int index) {
    return mRenderers.get(index);
  }

  public int getScalesCount() {
    return 1;
  }

  public void setRange(double[] range) {
    System.arraycopy(range, 0, mRange, 0, mRange.length);
  }

  public double[] getRange() {
    return mRange.clone();
  }

  public void setXAxisMin(double min) {
    mRange[0] = min;
  }

  public void setXAxisMax(double max) {
    mRange[1] = max;
  }

  public void setPanEnabled(boolean x, boolean y) {
    mPanXEnabled = x;
  }

  public boolean isPanXEnabled() {
    return mPanXEnabled;
  }

  public void setPanLimits(double[] panLimits) {
    mPanLimits = panLimits;
  }

  public double[] getPanLimits() {
    return mPanLimits;
  }

  public void setZoomEnabled(boolean x, boolean y) {
    mZoomXEnabled = x;
  }

  public boolean isZoomXEnabled() {
    return mZoomXEnabled;
  }

  /** The narrowest and widest visible X span, then the Y span. */
  public void setZoomRangeLimits(double[] zoomRangeLimits) {
    mZoomRangeLimits = zoomRangeLimits;
  }

  public double[] getZoomRangeLimits() {
    return mZoomRangeLimits;
  }

  public void setAntialiasing(boolean antialiasing) {
    mAntialiasing = antialiasing;
  }

  public boolean isAntialiasing() {
    return mAntialiasing;
  }

  public void setShowTickMarks(boolean showTickMarks) {
    mShowTickMarks = showTickMarks;
  }

  public boolean isShowTickMarks() {
    return mShowTickMarks;
  }

  public void setShowLabels(boolean showLabels) {
    mShowLabels = showLabels;
  }

  public boolean isShowLabels() {
    return mShowLabels;
  }

  public void setShowGrid(boolean showGrid) {
    mShowGrid = showGrid;
  }

  public boolean isShowGrid() {
    return mShowGrid;
  }

  public void setAxesColor(int color) {
    mAxesColor = color;
  }

  public int getAxesColor() {
    return mAxesColor;
  }

  public void setLabelsColor(int color) {
    mLabelsColor = color;
  }

  public int getLabelsColor() {
    return mLabelsColor;
  }

  /** How many parts the X labels and vertical grid lines divide the visible range into. */
  public void setXLabels(int xLabels) {
    mXLabels = xLabels;
  }

  public int getXLabels() {
    return mXLabels;
  }

  /** How many parts the horizontal grid lines divide the plot into; 0 draws none. */
  public void setYLabels(int yLabels) {
    mYLabels = yLabels;
  }

  public int getYLabels() {
    return mYLabels;
  }

  public void setLabelsTextSize(float textSize) {
    mLabelsTextSize = textSize;
  }

  public float getLabelsTextSize() {
    return mLabelsTextSize;
  }

  /** The label text size on a phone. */
  public void setLabelsTextSizeSmall(float textSize) {
    mLabelsTextSizeSmall = textSize;
  }

  public float getLabelsTextSizeSmall() {
    return mLabelsTextSizeSmall;
  }

  public void setMargins(int[] margins) {
    mMargins = margins;
  }

  public int[] getMargins() {
    return mMargins;
  }

  /** The width of the marker line at the current record. */
  public void setCurrentLineSize(float size) {
    mCurrentLineSize = size;
  }

  public float getCurrentLineSize() {
    return mCurrentLineSize;
  }

  public void setCurrentLineColor(int color) {
    mCurrentLineColor = color;
  }

  public int getCurrentLineColor() {
    return mCurrentLineColor;
  }

  /** How near, in pixels, a touch must come to the marker line to take hold of it. */
  public int getSelectableBuffer() {
    return SELECTABLE_BUFFER;
  }

  // This chart has no zoom buttons, legend, bars or rotated and rounded labels, and its zoom is
  // bounded by the zoom range limits: these settings change nothing.
  public void setZoomButtonsVisible(boolean visible) {
  }

  public void setZoomRate(float rate) {
  }

  public void setZoomLimits(double[] zoomLimits) {
  }

  public void setShowLegend(boolean showLegend) {
  }

  public void setBarSpacing(double spacing) {
  }

  public void setXLabelsAngle(float angle) {
  }

  public void setXRoundedLabels(boolean rounded) {
  }
}
