// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.renderer;

/** The colour of one series. */
public class SimpleSeriesRenderer {
  private int mColor;

  public void setColor(int color) {
    mColor = color;
  }

  public int getColor() {
    return mColor;
  }
}
