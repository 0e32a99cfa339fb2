/*
 * Result of LoggerGetCall: status fields plus, for list requests, the parsed rows and the values
 * read from showing_start, showing_end and showing_total.
 */
package com.dalratix.jp.dataviewer.http;

import com.dalratix.jp.dataviewer.httpbase.HttpResponse;

import java.util.List;

public class LoggerGetResponse extends HttpResponse {

	private List<LoggerData> loggerList;

	public int startIdx;
	public int endIdx;
	public int totalNum;

	public List<LoggerData> getLoggerList() {
		return loggerList;
	}
	public void setLoggerList(List<LoggerData> loggerList) {
		this.loggerList = loggerList;
	}
}
