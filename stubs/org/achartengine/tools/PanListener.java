// A small replacement of the outside chart library's class, written from the app's calls.
package org.achartengine.tools;

/** Told when a pan has moved the chart. */
public interface PanListener {
  void panApplied();
}
