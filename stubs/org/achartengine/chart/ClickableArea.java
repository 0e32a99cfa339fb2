// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.chart;

import android.graphics.RectF;

/**
 * The screen rectangle around a drawn point and the data values of that point, as
 * SquareWaveLineChart builds it; nothing reads them back, so none is kept.
 */
public class ClickableArea {
  public ClickableArea(RectF rect, double x, double y) {
  }
}
