package org.achartengine.tools;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;

/**
 * Pans every scale of an XY chart by the drag distance, clamped to the data bounds plus padding
 * when pan limits are set.
 */
public class DirectMove extends AbstractTool {
  /** The registered pan listeners. */
  private List<PanListener> mPanListeners = new ArrayList<PanListener>();
  private boolean limitsReachedX = false;
  private boolean limitsReachedY = false;

  public DirectMove(AbstractChart chart) {
    super(chart);
  }

  /**
   * Applies a panning operation.
   * @param oldValue The old  - started by the contact on the touch screen.
   * @param newValue The new  - reached during a touch screen motion event.
   */
  public double apply(double oldValue, double newValue) {
    if (mChart instanceof XYChart) {
      int scaleNum = mRenderer.getScalesCount();
      double[] panLimits = mRenderer.getPanLimits();
      XYChart chart = (XYChart) mChart;
      for (int i = 0; i < scaleNum; i++) {
        double[] range = getRange(i);

        double[] realRange = chart.getCalcRange(i);
        // When both limit flags are set and an axis range has collapsed to a single value, panning
        // stops and listeners are not notified.
        if ((limitsReachedX && limitsReachedY) && ((range[0] == range[1] && realRange[0] == realRange[1]) || (range[2] == range[3] && realRange[2] == realRange[3]))) {
          return newValue;
        }
        checkRange(range, i);
        if (mRenderer.isPanXEnabled()) {
          double diffX = newValue - oldValue;
          if (panLimits != null) {
            double panXRangePadding =  mXYDataManager.getPanXRangePadding();
            boolean limitXPan = false;
            // Example: min X 0, padding 1, range starting at 2 and a drag of -5 gives diffX -3, so
            // the range stops at -1.
            if (range[0] + diffX < mXYDataManager.getMinX() - panXRangePadding) {
              // we are going outside the data and zooming in the result
              diffX = mXYDataManager.getMinX()- panXRangePadding - range[0];
              newValue =  oldValue + diffX;
              limitXPan = true;
            }
            if (mXYDataManager.getMaxX() + panXRangePadding < range[1] + diffX) {
              // we are going outside the data and zooming out the result
              diffX = mXYDataManager.getMaxX() + panXRangePadding -range[1];
              newValue =  oldValue + diffX;
              limitXPan = true;
            }
            // When unclamped, a rightward drag whose target lies left of the range centre advances
            // newValue instead of shifting the range.
            if (!limitXPan && diffX > 0 && (range[1] + range[0])/2 > newValue + diffX) {
              // we are approaching the center of the graph
              newValue = newValue + diffX;
              diffX = 0;
            }
          }
          setXRange(range[0] + diffX, range[1] + diffX, i);
        }
      }
    }
    // Also reached for non-XY charts, which are left unmoved.
    notifyPanListeners();
    return newValue;
  }

  /**
   * Adds a new pan listener, told after each panning operation.
   * @param listener pan listener
   */
  public synchronized void addPanListener(PanListener listener) {
    mPanListeners.add(listener);
  }

  /**
   * Notifies all the registered classes for the panning operation.
   */
  private synchronized void  notifyPanListeners() {
    for (PanListener listener : mPanListeners) {
      listener.panApplied();
    }
  }

}
