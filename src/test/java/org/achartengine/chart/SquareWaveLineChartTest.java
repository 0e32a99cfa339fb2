/*
 * Checks that SquareWaveLineChart.drawPath builds a step-shaped path. Four points are drawn on a
 * small bitmap canvas, and the resulting path field is measured with PathMeasure.
 */
package org.achartengine.chart;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PathMeasure;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.util.FloatList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SquareWaveLineChartTest {

  @Test
  public void pathStepsToEachNewValue() {
    SquareWaveLineChart chart = new SquareWaveLineChart(new XYMultipleSeriesDataset(),
        new XYMultipleSeriesRenderer());
    FloatList xs = new FloatList();
    xs.addAll(new float[] {0, 10, 20, 30});
    FloatList ys = new FloatList();
    ys.addAll(new float[] {0, 0, 10, 10});

    // The values stay at 0 until x = 20, then jump to 10 and hold to x = 30.
    chart.drawPath(new Canvas(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)), xs, ys,
        new Paint(), false);

    // Along y = 0 to x = 20, up to y = 10, along to x = 30: no diagonal.
    PathMeasure measure = new PathMeasure(chart.path, false);
    // Worked example: as steps the length is 20 + 10 + 10 = 40. A diagonal from (10, 0) to (20,
    // 10) would give 10 + 14.14 + 10 = 34.14.
    assertEquals(40, measure.getLength(), 0.01);
    float[] corner = new float[2];
    // 20 units along, the path is at the corner (20, 0), just before the rise.
    measure.getPosTan(20, corner, null);
    assertEquals(20, corner[0], 0.01);
    assertEquals(0, corner[1], 0.01);
  }
}
