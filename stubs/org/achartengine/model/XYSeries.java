// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.model;

/** A named series; its values are kept in XYDataManager and nothing shows its name. */
public class XYSeries {
  public XYSeries(String title) {
  }
}
