package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.FloatList;

/**
 * Line chart whose series path is built by a native routine; point markers and legend symbols are
 * delegated to a ScatterChart sharing the same dataset and renderer.
 */
public class SquareWaveLineChart extends LineChart {
  /** The constant to identify this chart type. */
  public static final String TYPE = "SquareWaveLine";
  private static final int SHAPE_WIDTH = 30;
  private ScatterChart pointsChart;

  /*
   * JNI function definitions for native codes
   */
  private native void drawPathJni(float[] pointsX, float[] pointsY, int height, int width,
      boolean circular, Path path);
  /*
   * Constructor
   */
  SquareWaveLineChart() {
  }

  /**
   * Builds a new square wave line chart instance.
   * 
   * @param dataset the multiple series dataset
   * @param renderer the multiple series renderer
   */
  public SquareWaveLineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    super(dataset, renderer);
    pointsChart = new ScatterChart(dataset, renderer);
  }

  /**
   * Sets the dataset and renderer for the chart.
   * 
   * @param dataset the new dataset
   * @param renderer the renderer
   */
  @Override
  protected void setDatasetRenderer(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    super.setDatasetRenderer(dataset, renderer);
    // Rebuilt here so point markers follow the new dataset and renderer rather than the previous
    // ones.
    pointsChart = new ScatterChart(dataset, renderer);
  }

  /**
   * The graphical representation of a series.
   * 
   * @param canvas the canvas to paint to
   * @param paint the paint to be used for drawing
   * @param pointsX the x coordinates passed to the native path builder
   * @param pointsY the y coordinates passed to the native path builder
   * @param seriesRenderer the series renderer
   * @param yAxisValue the minimum value of the y axis
   * @param seriesIndex the index of the series currently being drawn
   * @param seriesCount the number of series
   */
  @Override
  public void drawSeries(Canvas canvas, Paint paint, FloatList pointsX, FloatList pointsY, XYSeriesRenderer seriesRenderer,
      float yAxisValue, int seriesIndex, int seriesCount) {
    // The paint is shared across series, so its stroke width is saved here and restored after
    // drawing.
    float lineWidth = paint.getStrokeWidth();
    paint.setStrokeWidth(seriesRenderer.getLineWidth());
    paint.setColor(getARGBColor(seriesRenderer));
    paint.setStyle(Paint.Style.STROKE);
    // circular is always false for this chart type.
    drawPath(canvas, pointsX, pointsY, paint, false);
    paint.setStrokeWidth(lineWidth);
  }

  @Override
  protected ClickableArea[] clickableAreasForPoints(FloatList pointsX, List<Double> values,
      float yAxisValue, int seriesIndex, int startIndex) {
    // pointsX holds interleaved x, y screen coordinates and values holds the matching interleaved
    // data values, so each pair yields one clickable area.
    int seriesNr = pointsX.size();
    ClickableArea[] ret = new ClickableArea[seriesNr / 2];
    for (int i = 0; i < seriesNr; i += 2) {
      int selectableBuffer = mRenderer.getSelectableBuffer();
      // Each area is a square of side 2 * selectableBuffer centred on the point; a buffer of 15
      // around (100, 40) covers 85..115 by 25..55.
      ret[i / 2] = new ClickableArea(new RectF(pointsX.get(i) - selectableBuffer,
          pointsX.get(i + 1) - selectableBuffer, pointsX.get(i) + selectableBuffer, pointsX.get(i + 1)
              + selectableBuffer), values.get(i), values.get(i + 1));
    }
    return ret;
  }

  @Override
  public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y,
      int seriesIndex, Paint paint) {
    canvas.drawLine(x, y, x + SHAPE_WIDTH, y, paint);
    if (isRenderPoints(renderer)) {
      // SHAPE_WIDTH / 6 is integer division, so the marker sits 5 pixels into the 30-pixel legend
      // line.
      pointsChart.drawLegendShape(canvas, renderer, x + SHAPE_WIDTH / 6, y, seriesIndex, paint);
    }
  }

  @Override
  public boolean isRenderPoints(SimpleSeriesRenderer renderer) {
    // Every point style except POINT gets markers; the cast throws ClassCastException for a
    // renderer that is not an XYSeriesRenderer.
    return ((XYSeriesRenderer) renderer).getPointStyle() != PointStyle.POINT;
  }

  @Override
  public ScatterChart getPointsChart() {
    return pointsChart;
  }

  @Override
  public String getChartType() {
    return TYPE;
  }

  @Override
  protected void drawPath(Canvas canvas, FloatList pointsX, FloatList pointsY, Paint paint,
      boolean circular) {
    // Reset before the size check so an early return leaves no path left over from an earlier
    // series.
    path.reset();
    int height = canvas.getHeight();
    int width = canvas.getWidth();
    // A single point cannot form a segment, so nothing is drawn.
    if ( pointsX.size() < 2) {
      return;
    }
    // The path is handed to the native routine along with the canvas size and is drawn as it
    // stands after that call.
    drawPathJni(pointsX.toArray(), pointsY.toArray(), height, width, circular, path);
    canvas.drawPath(path, paint);
  }
  static {
    // Runs at class initialization; if the library cannot be loaded, UnsatisfiedLinkError is
    // thrown before drawPathJni can ever be reached.
    System.loadLibrary("AChartEngine");
  }

  @Override
  public int getLegendShapeWidth(int seriesIndex) {
    return SHAPE_WIDTH;
  }
}
