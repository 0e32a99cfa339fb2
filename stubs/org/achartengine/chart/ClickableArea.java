// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.chart;

import android.graphics.RectF;

/** A screen rectangle around a drawn point and the data values of that point. */
public class ClickableArea {
  private final RectF mRect;
  private final double mX;
  private final double mY;

  public ClickableArea(RectF rect, double x, double y) {
    mRect = rect;
    mX = x;
    mY = y;
  }
}
