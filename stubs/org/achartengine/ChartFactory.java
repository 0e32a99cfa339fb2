// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Builds chart views. */
public class ChartFactory {
  private ChartFactory() {
  }

  /** A view of one chart that draws series i with the chart type named types[i]. */
  public static GraphicalView getCombinedXYChartView(Context context,
      XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
    return new GraphicalView(context, new CombinedXYChart(dataset, renderer, types));
  }
}
