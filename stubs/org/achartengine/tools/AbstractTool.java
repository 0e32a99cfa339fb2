// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.tools;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.util.XYDataManager;

/** A tool that changes the visible range of a chart. */
public abstract class AbstractTool {
  protected AbstractChart mChart;
  protected XYMultipleSeriesRenderer mRenderer;
  protected XYDataManager mXYDataManager = XYDataManager.getInstance();

  public AbstractTool(AbstractChart chart) {
    mChart = chart;
    if (chart instanceof XYChart) {
      mRenderer = ((XYChart) chart).getRenderer();
    }
  }

  /** The visible range {minX, maxX, minY, maxY}. */
  protected double[] getRange(int scale) {
    return mRenderer.getRange();
  }

  /** Fills the entries of the range that were never set from the range of the data. */
  protected void checkRange(double[] range, int scale) {
    double[] calcRange = ((XYChart) mChart).getCalcRange(scale);
    for (int i = 0; i < range.length; i++) {
      if (Double.isNaN(range[i])) {
        range[i] = calcRange[i];
      }
    }
  }

  /** Shows X from min to max, in the renderer and in XYDataManager, which the chart draws from. */
  public void setXRange(double min, double max, int scale) {
    mRenderer.setXAxisMin(min);
    mRenderer.setXAxisMax(max);
    mXYDataManager.setRangeX(min, max);
  }
}
