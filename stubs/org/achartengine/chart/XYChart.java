// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseBooleanArray;

import com.dalratix.jp.dataviewer.SensorsRecordIF;

import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.CompareGraphDispInfo;
import org.achartengine.util.FloatList;
import org.achartengine.util.XYDataManager;

/**
 * Draws the shown series that XYDataManager holds, with the grid, the X labels, the marker line
 * at the current record and the texts of the selected sensor or, in compare mode, of each band.
 * Everything inside the margins is drawn in plot coordinates, with (0, 0) at the plot's top left.
 */
public abstract class XYChart extends AbstractChart {
  /** The compare chart stacks its sensors in this many equal bands, top to bottom. */
  private static final int COMPARE_BANDS = 5;
  /** The alpha of the other series while a sensor is selected. */
  private static final int DIMMED_ALPHA = 80;
  private XYMultipleSeriesDataset mDataset;
  protected XYMultipleSeriesRenderer mRenderer;
  private final XYDataManager mXYDataManager = XYDataManager.getInstance();

  XYChart() {
  }

  public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    mDataset = dataset;
    mRenderer = renderer;
  }

  protected void setDatasetRenderer(XYMultipleSeriesDataset dataset,
      XYMultipleSeriesRenderer renderer) {
    mDataset = dataset;
    mRenderer = renderer;
  }

  public XYMultipleSeriesRenderer getRenderer() {
    return mRenderer;
  }

  @Override
  public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
    int[] margins = mRenderer.getMargins();
    int plotWidth = width - margins[1] - margins[3];
    int plotHeight = height - margins[0] - margins[2];
    if (plotWidth <= 0 || plotHeight <= 0) {
      return;
    }
    double[] range = mRenderer.getRange();
    mXYDataManager.setArrowX(mXYDataManager.checkArrowX(plotWidth, 0));
    mXYDataManager.CalculateCoordinateXY(0, plotWidth, 0, plotHeight, range[0], range[1],
        range[2], range[3]);
    paint.setAntiAlias(mRenderer.isAntialiasing());
    paint.setTextSize(mTabletFlg ? mRenderer.getLabelsTextSize()
        : mRenderer.getLabelsTextSizeSmall());
    canvas.save();
    canvas.translate(x + margins[1], y + margins[0]);
    drawGridAndLabels(canvas, paint, range, plotWidth, plotHeight);

    canvas.save();
    canvas.clipRect(0, 0, plotWidth, plotHeight);
    int selected = mXYDataManager.isCompareGraphType() ? -1 : mXYDataManager.getSelectedSensor();
    SparseBooleanArray shown = mXYDataManager.getShowGraphItem();
    if (selected >= 0) {
      canvas.saveLayerAlpha(0, 0, plotWidth, plotHeight, DIMMED_ALPHA);
    }
    for (int i = 0; i < mDataset.getSeriesCount(); i++) {
      if (shown.get(i) && i != selected) {
        drawSeriesAt(canvas, paint, i, plotHeight);
      }
    }
    if (selected >= 0) {
      canvas.restore();
      if (shown.get(selected)) {
        drawSeriesAt(canvas, paint, selected, plotHeight);
      }
    }
    double markerX = mXYDataManager.getArrowX();
    if (markerX >= 0 && markerX <= plotWidth) {
      paint.setColor(mRenderer.getCurrentLineColor());
      paint.setStrokeWidth(mRenderer.getCurrentLineSize());
      canvas.drawLine((float) markerX, 0, (float) markerX, plotHeight, paint);
    }
    canvas.restore();

    drawSensorTexts(canvas, paint, selected, plotWidth, plotHeight);
    canvas.restore();
  }

  private void drawSeriesAt(Canvas canvas, Paint paint, int index, int plotHeight) {
    drawSeries(canvas, paint, mXYDataManager.getFloatListRangeX(),
        mXYDataManager.getFloatListRangeY(index),
        (XYSeriesRenderer) mRenderer.getSeriesRendererAt(index), plotHeight, index,
        mDataset.getSeriesCount());
  }

  /**
   * The grid, the tick marks and the X labels at round values that cut the visible range into
   * about getXLabels() parts, which move with the data: time, or distance in compare mode by
   * distance.
   */
  private void drawGridAndLabels(Canvas canvas, Paint paint, double[] range, int plotWidth,
      int plotHeight) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1);
    paint.setColor(mRenderer.getAxesColor());
    canvas.drawRect(0, 0, plotWidth, plotHeight, paint);
    int yParts = mRenderer.getYLabels();
    for (int i = 1; mRenderer.isShowGrid() && i < yParts; i++) {
      canvas.drawLine(0, plotHeight * i / yParts, plotWidth, plotHeight * i / yParts, paint);
    }
    SensorsRecordIF sensorsRecordIF = SensorsRecordIF.getInstance();
    boolean byDistance = mXYDataManager.isCompareGraphType() && !mXYDataManager.isXAxisTimeType();
    double step = niceStep((range[1] - range[0]) / mRenderer.getXLabels());
    paint.setTextAlign(Paint.Align.CENTER);
    for (double value = Math.ceil(range[0] / step) * step; step > 0 && value <= range[1];
        value += step) {
      float px = (float) ((value - range[0]) * plotWidth / (range[1] - range[0]));
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(mRenderer.getAxesColor());
      if (mRenderer.isShowGrid()) {
        canvas.drawLine(px, 0, px, plotHeight, paint);
      }
      if (mRenderer.isShowTickMarks()) {
        canvas.drawLine(px, plotHeight, px, plotHeight + paint.getTextSize() / 3, paint);
      }
      if (!mRenderer.isShowLabels() || value < 0) {
        continue;
      }
      String label = byDistance ? sensorsRecordIF.getChartLabelDistanceText(value,
          mXYDataManager.isDistanceUnitKM()) + mXYDataManager.getDistanceUnit()
          : sensorsRecordIF.getChartLabelText(value);
      if (label != null) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mRenderer.getLabelsColor());
        canvas.drawText(label, px, plotHeight + paint.getTextSize() * 4 / 3, paint);
      }
    }
  }

  /** 1, 2 or 5 times a power of ten, at least rough. */
  private static double niceStep(double rough) {
    double unit = Math.pow(10, Math.floor(Math.log10(rough)));
    double factor = rough / unit;
    return unit * (factor <= 1 ? 1 : factor <= 2 ? 2 : factor <= 5 ? 5 : 10);
  }

  /**
   * The name and the max, middle and min values of the selected sensor over the plot's height, or
   * in compare mode those of each band's sensor with its slave, master and difference values in
   * the colours of its two series.
   */
  private void drawSensorTexts(Canvas canvas, Paint paint, int selected, int plotWidth,
      int plotHeight) {
    List<CompareGraphDispInfo> infos = mXYDataManager.getCompareGraphDispInfos();
    boolean compare = mXYDataManager.isCompareGraphType();
    int bands = Math.min(infos.size(), compare ? COMPARE_BANDS : (selected >= 0 ? 1 : 0));
    float bandHeight = compare ? (float) plotHeight / COMPARE_BANDS : plotHeight;
    float textSize = paint.getTextSize();
    paint.setStyle(Paint.Style.FILL);
    for (int band = 0; band < bands; band++) {
      CompareGraphDispInfo info = infos.get(band);
      float top = band * bandHeight;
      paint.setColor(mRenderer.getLabelsColor());
      paint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText(info.mSensorLongName, textSize / 3, top + textSize, paint);
      paint.setTextAlign(Paint.Align.RIGHT);
      canvas.drawText(info.mSensorYValMax, -textSize / 3, top + textSize, paint);
      canvas.drawText(info.mSensorYValStep, -textSize / 3, top + bandHeight / 2, paint);
      canvas.drawText(info.mSensorYValMin, -textSize / 3, top + bandHeight, paint);
      if (compare) {
        float right = plotWidth - textSize / 3;
        canvas.drawText(info.mDiffTxtVal, right, top + textSize, paint);
        right -= paint.measureText(info.mDiffTxtVal + "  ");
        paint.setColor(getARGBColor(mRenderer.getSeriesRendererAt(band * 2 + 1)));
        canvas.drawText(info.mMasterTxtVal, right, top + textSize, paint);
        right -= paint.measureText(info.mMasterTxtVal + "  ");
        paint.setColor(getARGBColor(mRenderer.getSeriesRendererAt(band * 2)));
        canvas.drawText(info.mSlaveTxtVal, right, top + textSize, paint);
      }
    }
  }

  /** {minX, maxX, minY, maxY} of the data. */
  public double[] getCalcRange(int scale) {
    double[] range = { mXYDataManager.getMinX(), mXYDataManager.getMaxX(), Double.MAX_VALUE,
        -Double.MAX_VALUE };
    for (int i = 0; i < mDataset.getSeriesCount(); i++) {
      range[2] = Math.min(range[2], mXYDataManager.getMinY(i));
      range[3] = Math.max(range[3], mXYDataManager.getMaxY(i));
    }
    return range;
  }

  public abstract void drawSeries(Canvas canvas, Paint paint, FloatList pointsX,
      FloatList pointsY, XYSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex,
      int seriesCount);

  /** The areas around the drawn points; this chart has none. */
  protected ClickableArea[] clickableAreasForPoints(FloatList pointsX, List<Double> values,
      float yAxisValue, int seriesIndex, int startIndex) {
    return new ClickableArea[0];
  }

  /** Whether the points of the series get markers, which this chart does not draw. */
  public boolean isRenderPoints(SimpleSeriesRenderer renderer) {
    return false;
  }

  public ScatterChart getPointsChart() {
    return null;
  }

  public abstract String getChartType();
}
