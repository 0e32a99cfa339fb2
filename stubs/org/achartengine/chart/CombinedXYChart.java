// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.FloatList;

/** An XY chart that draws series i with the chart of type types[i]. */
public class CombinedXYChart extends XYChart {
  public static final String TYPE = "Combined";
  private final XYChart[] mCharts;

  public CombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
      String[] types) {
    super(dataset, renderer);
    mCharts = new XYChart[types.length];
    for (int i = 0; i < types.length; i++) {
      mCharts[i] = SquareWaveLineChart.TYPE.equals(types[i])
          ? new SquareWaveLineChart(dataset, renderer) : new CubicLineChart(dataset, renderer);
    }
  }

  @Override
  public void drawSeries(Canvas canvas, Paint paint, FloatList pointsX, FloatList pointsY,
      XYSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int seriesCount) {
    mCharts[seriesIndex].drawSeries(canvas, paint, pointsX, pointsY, seriesRenderer, yAxisValue,
        seriesIndex, seriesCount);
  }

  @Override
  public String getChartType() {
    return TYPE;
  }
}
