/*
 * Declares one no-argument callback, onDrawChartComplete, that implementers supply.
 */
package org.achartengine.tools;

public interface DrawChartCompleteListener {
	
	public void onDrawChartComplete();
	
}
