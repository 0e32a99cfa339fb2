// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/** The line of one series: colour, width and point style. */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
  private float mLineWidth = 1;
  private PointStyle mPointStyle = PointStyle.POINT;
  private boolean mSettingData;

  public void setLineWidth(float lineWidth) {
    mLineWidth = lineWidth;
  }

  public float getLineWidth() {
    return mLineWidth;
  }

  public PointStyle getPointStyle() {
    return mPointStyle;
  }

  /** Marks a series of setting data (flags). */
  public void setSettingData(boolean settingData) {
    mSettingData = settingData;
  }
}
