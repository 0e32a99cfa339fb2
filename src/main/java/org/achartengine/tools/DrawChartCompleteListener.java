package org.achartengine.tools;

/**
 * Single-method callback; implementers must match the method name exactly as spelled.
 */
public interface DrawChartCompleteListener {
	
	public void onDrawChartComplate();
	
}
