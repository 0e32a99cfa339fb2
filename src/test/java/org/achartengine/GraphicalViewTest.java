/*
 * Tests the chart that ChartViewFragment shows for a 400-record lap log built with TestLogs and
 * loaded through SensorsRecordIF, with only the engine speed series selected. The setup order
 * matters: the data is loaded and the shown series chosen before the fragment is added. The draw
 * listener is registered and the main looper idled before the chart child and its margins are
 * read. The tests then draw through TestSupport.draw and check bitmap pixels, or send touch events
 * and read back the shared XYDataManager and SensorsRecordIF state.
 */
package org.achartengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.dalratix.jp.dataviewer.ChartViewFragment;
import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.SensorsRecordIF;
import com.dalratix.jp.dataviewer.TestLogs;
import com.dalratix.jp.dataviewer.TestSupport;
import com.dalratix.jp.dataviewer.YecColorDef;
import com.dalratix.jp.dataviewer.util.SeriesDispInfo;

import java.io.File;

import org.achartengine.chart.XYChart;
import org.achartengine.util.FloatList;
import org.achartengine.util.XYDataManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The chart of the graph screen, as ChartViewFragment builds and shows it. */
@RunWith(RobolectricTestRunner.class)
public class GraphicalViewTest {
  /** Records of the lap, 100 ms apart; the engine speed steps from 2000 to 8000 r/min at STEP. */
  private static final int COUNT = 400;
  /**
   * Records before this index carry 5120 in the replaced field, and those from it onward carry
   * 20480.
   */
  private static final int STEP = 150;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Both are singletons shared with the fragment and chart, so the tests set and read their state
   * directly.
   */
  private final SensorsRecordIF sensors = SensorsRecordIF.getInstance();
  private final XYDataManager data = XYDataManager.getInstance();
  private ActivityController<FragmentActivity> controller;
  private ChartViewFragment fragment;
  private GraphicalView chart;
  /**
   * The setup listener adds 1 per completed draw.
   */
  private int drawn;
  /**
   * Left and top margins, and the plot size in pixels inside all four margins.
   */
  private int left;
  private int top;
  private int plotWidth;
  private int plotHeight;

  @Before
  public void showChart() throws Exception {
    // A TRG line comes before the records.
    StringBuilder log = new StringBuilder("TRG,9999,9999,9999,9999\n");
    for (int i = 0; i < COUNT; i++) {
      // Each TestLogs record is 100 ms after the previous one, with its ",25600," field replaced
      // by the low or high value.
      log.append(TestLogs.record(TestLogs.START + 100L * i, 35.0, 139.0)
          .replace(",25600,", i < STEP ? ",5120," : ",20480,"));
    }
    File file = TestLogs.store(folder.getRoot(), "street.CSRT", log.toString());
    sensors.init(COUNT);
    sensors.setFileName(file.getPath(), 0);
    sensors.setSelectedLaps(new int[] {0}, 0);
    // 0 is asserted as the load result for the first record of lap 0.
    assertEquals(0, sensors.loadSensorsRecordData(0, 0));
    // GraphViewFragment shows the sensors the user chose; here the engine speed alone.
    SparseBooleanArray shown = new SparseBooleanArray();
    shown.put(SeriesDispInfo.SENSOR_SQN_RPM, true);
    data.setShowGraphItem(shown);

    // A bare FragmentActivity gets a LinearLayout with the fragment's container id, and the chart
    // is later read as that layout's first child.
    controller = Robolectric.buildActivity(FragmentActivity.class).setup();
    LinearLayout graphView = new LinearLayout(controller.get());
    graphView.setId(R.id.graphView);
    controller.get().setContentView(graphView);
    fragment = new ChartViewFragment();
    // commitNow attaches the fragment synchronously, before the listener is added.
    controller.get().getSupportFragmentManager().beginTransaction()
        .add(R.id.graphView, fragment).commitNow();
    fragment.addDrawChartCompleteListener(() -> drawn++);
    // Running the main looper's pending work lays out and draws the chart, so getWidth and
    // getHeight are set below.
    shadowOf(Looper.getMainLooper()).idle();
    chart = (GraphicalView) graphView.getChildAt(0);
    // By its use here the margins array is top, left, bottom, right.
    int[] margins = ((XYChart) chart.getChart()).getRenderer().getMargins();
    left = margins[1];
    top = margins[0];
    plotWidth = chart.getWidth() - margins[1] - margins[3];
    plotHeight = chart.getHeight() - margins[0] - margins[2];
  }

  @After
  public void close() {
    controller.destroy();
  }

  @Test
  public void drawsTheSeriesAndTheMarkerAtTheCurrentRecord() {
    // Moving the record elsewhere (here the map) moves the marker, and the chart follows it.
    sensors.setCurrentPositionFromMap(STEP);
    Bitmap bitmap = TestSupport.draw(chart);

    // getArrowX is relative to the plot's left edge. With the current record at STEP the window
    // centres on it, putting the marker at mid-plot within 2 px.
    int marker = left + (int) Math.round(data.getArrowX());
    assertEquals(left + plotWidth / 2, marker, 2);
    int grey = 0;
    // More than nine tenths of the marker's pixel column down the plot must be grey.
    for (int y = top; y < top + plotHeight; y++) {
      grey += isColour(bitmap.getPixel(marker, y), Color.GRAY) ? 1 : 0;
    }
    assertTrue("marker line", grey > plotHeight * 9 / 10);
    // 2000 r/min lies at a tenth, 8000 r/min at four tenths of the height, below and after the
    // marker.
    assertTrue("low before", showsColour(bitmap, marker - 10, top + plotHeight * 9 / 10));
    assertTrue("high after", showsColour(bitmap, marker + 10, top + plotHeight * 6 / 10));
    // After the marker the trace has left the low level.
    assertFalse(showsColour(bitmap, marker + 10, top + plotHeight * 9 / 10));
  }

  @Test
  public void callsBackOnceAfterEachDraw() {
    // The second listener adds 10 and the first adds 1, so one draw giving +11 shows each listener
    // is called exactly once.
    fragment.addDrawChartCompleteListener(() -> drawn += 10);
    int before = drawn;
    TestSupport.draw(chart);
    assertEquals(before + 11, drawn);
  }

  @Test
  public void tapMovesTheMarkerAndTheCurrentRecord() {
    TestSupport.draw(chart);
    // The tap is at three quarters of the plot width, mid-height.
    touch(MotionEvent.ACTION_DOWN, left + plotWidth * 3 / 4);
    touch(MotionEvent.ACTION_UP, left + plotWidth * 3 / 4);

    // The window shows records -150 to 150; the marker takes the first record drawn at the tap.
    assertEquals(75, sensors.getCurrentPosition(), 2);
    TestSupport.draw(chart);
    // After a redraw the marker sits where the tap was.
    assertEquals(plotWidth * 3 / 4, data.getArrowX(), 2);
  }

  @Test
  public void aTouchBeforeTheFirstDrawnRecordPutsTheMarkerOnThatRecord() {
    TestSupport.draw(chart);
    // The window shows records -150 to 150: the left eighth of the plot holds none.
    data.createNewArrowPosition(plotWidth / 8f, plotWidth, 0);
    assertEquals(0, data.getArrowPosition(), 2);
    assertEquals(0, sensors.getCurrentPosition(), 2);
  }

  @Test
  public void eachChosenCompareBandTakesTwoSeriesWhateverItsKey() {
    // Bands with keys 1 and 3 are chosen. In compare mode the shown items become keys 0 to 3, all
    // true: two series for each band, numbered from 0.
    SparseBooleanArray bands = new SparseBooleanArray();
    bands.put(1, true);
    bands.put(3, true);
    data.setCmpShowGraphItem(bands);
    data.setGraphType(XYDataManager.GRAPH_TYPE_YEC_CMP);
    SparseBooleanArray shown = data.getShowGraphItem();
    assertEquals(4, shown.size());
    assertTrue(shown.get(0) && shown.get(1) && shown.get(2) && shown.get(3));
  }

  @Test
  public void panStaysWithinTheDataAndItsPadding() {
    TestSupport.draw(chart);
    // The drag starts 10 px inside the right edge and moves ten plot widths left, far past the
    // data, so the pan stops at its limit.
    drag(left + plotWidth - 10, -10 * plotWidth);
    TestSupport.draw(chart);
    FloatList xs = data.getFloatListRangeX();
    // The last record stops at the middle of the plot, half a window before the right edge.
    assertEquals(plotWidth / 2f, xs.get(xs.size() - 1), 1);

    // Ten plot widths to the right stops the first record at mid-plot.
    drag(left + 10, 10 * plotWidth);
    TestSupport.draw(chart);
    assertEquals(plotWidth / 2f, data.getFloatListRangeX().get(0), 1);
  }

  @Test
  public void pinchZoomsWithinTheZoomRangeLimits() {
    TestSupport.draw(chart);
    pinch(150, 90);
    // 300 records shown, then 300 / (90 / 150) = 500: the padding is half of that.
    assertEquals(250, data.getPanXRangePadding(), 0.01);
    // A second pinch out would reach 500 / 0.6 = 833 records, but the padding stops at 300.
    pinch(150, 90);
    assertEquals(300, data.getPanXRangePadding(), 0.01);
    // Two large pinches in bring the padding down to its floor of 0.5.
    pinch(150, 15000);
    pinch(150, 15000);
    assertEquals(0.5, data.getPanXRangePadding(), 0.01);
  }

  /**
   * The drag is a down, a single move and an up, all at mid-plot height.
   */
  private void drag(float from, float to) {
    touch(MotionEvent.ACTION_DOWN, from);
    touch(MotionEvent.ACTION_MOVE, to);
    touch(MotionEvent.ACTION_UP, to);
  }

  private void touch(int action, float x) {
    long now = SystemClock.uptimeMillis();
    // A single pointer at mid-plot height. The event is recycled after dispatch because obtain
    // takes it from a pool.
    MotionEvent event = MotionEvent.obtain(now, now, action, x, top + plotHeight / 2f, 0);
    chart.dispatchTouchEvent(event);
    event.recycle();
  }

  /**
   * Two fingers down around the middle of the plot, moved apart to start the pinch, then from
   * and to these distances from the middle.
   */
  private void pinch(float from, float to) {
    long now = SystemClock.uptimeMillis();
    // Shifting pointer index 1 into the action makes POINTER_DOWN and POINTER_UP refer to the
    // second finger.
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    touch(now, MotionEvent.ACTION_DOWN, 1, from / 2);
    touch(now, MotionEvent.ACTION_POINTER_DOWN | second, 2, from / 2);
    // The moves are 10 ms apart. The first spreads the fingers from half of "from" to "from", and
    // the second moves them to "to".
    touch(now + 10, MotionEvent.ACTION_MOVE, 2, from);
    touch(now + 20, MotionEvent.ACTION_MOVE, 2, to);
    touch(now + 30, MotionEvent.ACTION_POINTER_UP | second, 2, to);
    touch(now + 30, MotionEvent.ACTION_UP, 1, to);
  }

  private void touch(long time, int action, int fingers, float distance) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
    // Pointer ids run from 0. The first finger is placed distance left of the plot's centre and
    // the second distance right, both at mid-height.
    for (int i = 0; i < fingers; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = left + plotWidth / 2f + (i == 0 ? -distance : distance);
      coords[i].y = top + plotHeight / 2f;
    }
    // Arguments after the coordinates: metaState 0, buttonState 0, x and y precision 1, then
    // deviceId, edgeFlags, source and flags 0.
    MotionEvent event = MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0,
        1, 1, 0, 0, 0, 0);
    chart.dispatchTouchEvent(event);
    event.recycle();
  }

  /** The engine speed's colour within two pixels above or below. */
  private static boolean showsColour(Bitmap bitmap, int x, int y) {
    // Checks a five-pixel column centred on y.
    for (int dy = -2; dy <= 2; dy++) {
      if (isColour(bitmap.getPixel(x, y + dy), YecColorDef.CLR_BB_RPM_01)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isColour(int pixel, int colour) {
    // The pixel matches when alpha is over 100 and each colour channel is within 15 of the target.
    return Color.alpha(pixel) > 100 && Math.abs(Color.red(pixel) - Color.red(colour)) < 16
        && Math.abs(Color.green(pixel) - Color.green(colour)) < 16
        && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 16;
  }
}
