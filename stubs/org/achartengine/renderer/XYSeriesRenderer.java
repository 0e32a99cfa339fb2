// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/** The line of one series: colour, width and point style. */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
  private float mLineWidth = 1;

  public void setLineWidth(float lineWidth) {
    mLineWidth = lineWidth;
  }

  public float getLineWidth() {
    return mLineWidth;
  }

  /** No caller sets a point style, so every series is drawn without point markers. */
  public PointStyle getPointStyle() {
    return PointStyle.POINT;
  }

  /** Marks a series of setting data (flags); nothing reads the mark back. */
  public void setSettingData(boolean settingData) {
  }
}
