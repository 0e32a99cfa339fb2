/*
 * Result of LoggerPropfindCall, carrying the used and available byte counts.
 */
package com.dalratix.jp.dataviewer.http;

import com.dalratix.jp.dataviewer.httpbase.HttpResponse;

public class LoggerPropResponse extends HttpResponse {
	
	/**
	 * Index 0 is used, 1 is available; null when the reply body was empty.
	 */
	private long[]	loggerByte;

	public long[] getLoggerByte() {
		return loggerByte;
	}

	public void setLoggerByte(long[] loggerByte) {
		this.loggerByte = loggerByte;
	}
}
