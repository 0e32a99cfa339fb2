// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.renderer.SimpleSeriesRenderer;

/** A chart that draws itself into a rectangle of a canvas. */
public abstract class AbstractChart {
  private static final int SHAPE_WIDTH = 30;
  /** Tablets get the larger label text. */
  protected boolean mTabletFlg;

  public void setTabletFlg(boolean tabletFlg) {
    mTabletFlg = tabletFlg;
  }

  public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

  public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y,
      int seriesIndex, Paint paint) {
    canvas.drawLine(x, y, x + getLegendShapeWidth(seriesIndex), y, paint);
  }

  public int getLegendShapeWidth(int seriesIndex) {
    return SHAPE_WIDTH;
  }

  protected int getARGBColor(SimpleSeriesRenderer renderer) {
    return renderer.getColor();
  }
}
