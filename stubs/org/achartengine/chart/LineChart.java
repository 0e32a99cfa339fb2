// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.FloatList;

/** Draws each series as a line through its points; the kind of line comes from drawPath. */
public abstract class LineChart extends XYChart {
  protected Path path = new Path();

  LineChart() {
  }

  public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    super(dataset, renderer);
  }

  @Override
  public void drawSeries(Canvas canvas, Paint paint, FloatList pointsX, FloatList pointsY,
      XYSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int seriesCount) {
    paint.setStrokeWidth(seriesRenderer.getLineWidth());
    paint.setColor(getARGBColor(seriesRenderer));
    paint.setStyle(Paint.Style.STROKE);
    drawPath(canvas, pointsX, pointsY, paint, false);
  }

  /** Builds the path through (pointsX[i], pointsY[i]) and draws it. */
  protected abstract void drawPath(Canvas canvas, FloatList pointsX, FloatList pointsY,
      Paint paint, boolean circular);
}
