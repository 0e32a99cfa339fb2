// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.util.FloatList;

/** A line chart that draws each series as a smooth curve through its points. */
public class CubicLineChart extends LineChart {
  public static final String TYPE = "Cubic";

  public CubicLineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    super(dataset, renderer);
  }

  /**
   * Each segment is a cubic curve whose control points follow the direction from the point before
   * to the point after (a Catmull-Rom spline), so the curve passes through every point.
   */
  @Override
  protected void drawPath(Canvas canvas, FloatList pointsX, FloatList pointsY, Paint paint,
      boolean circular) {
    path.reset();
    int count = pointsX.size();
    if (count < 2) {
      return;
    }
    path.moveTo(pointsX.get(0), pointsY.get(0));
    for (int i = 1; i < count; i++) {
      int before = Math.max(i - 2, 0);
      int after = Math.min(i + 1, count - 1);
      path.cubicTo(pointsX.get(i - 1) + (pointsX.get(i) - pointsX.get(before)) / 6,
          pointsY.get(i - 1) + (pointsY.get(i) - pointsY.get(before)) / 6,
          pointsX.get(i) - (pointsX.get(after) - pointsX.get(i - 1)) / 6,
          pointsY.get(i) - (pointsY.get(after) - pointsY.get(i - 1)) / 6,
          pointsX.get(i), pointsY.get(i));
    }
    if (circular) {
      path.close();
    }
    canvas.drawPath(path, paint);
  }

  @Override
  public String getChartType() {
    return TYPE;
  }
}
