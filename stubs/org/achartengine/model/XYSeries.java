// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.model;

/** A named series; its values are kept in XYDataManager. */
public class XYSeries {
  private final String mTitle;

  public XYSeries(String title) {
    mTitle = title;
  }
}
