// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.DirectMove;
import org.achartengine.tools.DrawChartCompleteListener;
import org.achartengine.util.XYDataManager;

/**
 * The view of an XY chart. It fills the space it is given. A tap, or a drag that starts on the
 * marker line, moves the marker and with it the current record; another horizontal drag pans and
 * a pinch zooms X.
 */
public class GraphicalView extends View {
  private final XYChart mChart;
  private final XYMultipleSeriesRenderer mRenderer;
  private final XYDataManager mXYDataManager = XYDataManager.getInstance();
  private final DirectMove mDirectMove;
  private final List<DrawChartCompleteListener> mDrawChartCompleteListeners =
      new ArrayList<DrawChartCompleteListener>();
  private final Paint mPaint = new Paint();
  private final ScaleGestureDetector mScaleDetector;
  private final int mTouchSlop;
  private float mDownX;
  private float mLastX;
  private boolean mDragging;
  private boolean mMovingMarker;

  public GraphicalView(Context context, XYChart chart) {
    super(context);
    mChart = chart;
    mRenderer = chart.getRenderer();
    mDirectMove = new DirectMove(chart);
    mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    mScaleDetector = new ScaleGestureDetector(context,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            zoom(detector.getScaleFactor());
            return true;
          }
        });
  }

  public AbstractChart getChart() {
    return mChart;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
        MeasureSpec.getSize(heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
    for (DrawChartCompleteListener listener : mDrawChartCompleteListeners) {
      listener.onDrawChartComplete();
    }
  }

  public void repaint() {
    postInvalidate();
  }

  /** Moves the marker to the current record, scrolls the chart after it and repaints. */
  public void onMarkerMoveEvent() {
    List<Double> move = mXYDataManager.getMoveOldAndNew();
    mDirectMove.apply(move.get(XYDataManager.MARKER_MOVE_OLD),
        move.get(XYDataManager.MARKER_MOVE_NEW));
    repaint();
  }

  /** Adds a listener told after each draw; one already added is not added again. */
  public void addDrawChartCompleteListener(DrawChartCompleteListener listener) {
    if (!mDrawChartCompleteListeners.contains(listener)) {
      mDrawChartCompleteListeners.add(listener);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    mScaleDetector.onTouchEvent(event);
    float x = event.getX() - mRenderer.getMargins()[1];
    if (event.getPointerCount() > 1 || mScaleDetector.isInProgress()) {
      mDragging = true;
      mMovingMarker = false;
      mLastX = x;
      return true;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        mDownX = x;
        mLastX = x;
        mDragging = false;
        mMovingMarker = Math.abs(x - mXYDataManager.getArrowX()) <= mRenderer.getSelectableBuffer();
        break;
      case MotionEvent.ACTION_MOVE:
        mDragging |= Math.abs(x - mDownX) > mTouchSlop;
        if (mMovingMarker) {
          moveMarker(x);
        } else if (mDragging && mRenderer.isPanXEnabled()) {
          pan(mLastX - x);
        }
        mLastX = x;
        break;
      case MotionEvent.ACTION_UP:
        if (!mDragging) {
          moveMarker(x);
        }
        break;
      default:
        break;
    }
    return true;
  }

  /** Moves the marker to the first drawn record at or right of x; SensorsRecordIF is told. */
  private void moveMarker(float x) {
    mXYDataManager.UpdateArrow(x);
    repaint();
  }

  /** Pans by dx pixels, within the data and its padding. */
  private void pan(float dx) {
    double[] range = mRenderer.getRange();
    double center = (range[0] + range[1]) / 2;
    mDirectMove.apply(center, center + dx * (range[1] - range[0]) / plotWidth());
    repaint();
  }

  /**
   * Shows 1 / scale as much of X, within the renderer's zoom range limits, keeping the marker's
   * place in the plot, then keeps the range within the data and its padding.
   */
  private void zoom(float scale) {
    double[] range = mRenderer.getRange();
    double[] limits = mRenderer.getZoomRangeLimits();
    if (!mRenderer.isZoomXEnabled() || limits == null) {
      return;
    }
    double span = Math.max(limits[0], Math.min(limits[1], (range[1] - range[0]) / scale));
    List<Double> zoomed = mXYDataManager.calcZoomRange(range[0], range[0] + span);
    mDirectMove.setXRange(zoomed.get(0), zoomed.get(1), 0);
    double center = (zoomed.get(0) + zoomed.get(1)) / 2;
    mDirectMove.apply(center, center);
    repaint();
  }

  private int plotWidth() {
    int[] margins = mRenderer.getMargins();
    return getWidth() - margins[1] - margins[3];
  }
}
