// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.chart;

/** How the points of a series are marked; POINT means no marker. */
public enum PointStyle {
  POINT
}
