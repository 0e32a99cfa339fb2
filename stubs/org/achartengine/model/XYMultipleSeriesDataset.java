// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series of a chart, in drawing order. */
public class XYMultipleSeriesDataset {
  private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

  public void addSeries(XYSeries series) {
    mSeries.add(series);
  }

  public int getSeriesCount() {
    return mSeries.size();
  }
}
