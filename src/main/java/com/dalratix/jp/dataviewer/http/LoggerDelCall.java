/*
 * Sends a DELETE for a path on the host given by setIpAddress and setPort, and hands the outcome
 * to the listener as a LoggerDelResponse. Both setters must be called before exec, since the URL
 * is built from them at that point.
 */
package com.dalratix.jp.dataviewer.http;

import android.content.Context;

import com.dalratix.jp.dataviewer.httpbase.HttpListener;
import com.dalratix.jp.dataviewer.httpbase.HttpReqHandler;
import com.dalratix.jp.dataviewer.util.CCUConnection;

public class LoggerDelCall {

	private String			ipAddress;
	private String			port;
	private LoggerDelTask		task;
	private HttpListener	listener	= null;

	public void exec(Context context, String path) {
		HttpReqHandler reqHandler = new HttpReqHandler() {
			@Override
			public void onHttpFinal(int rtnCode, String msg, String errMsg) {

				// Without a listener the result is dropped and task is not cleared.
				if (listener != null) {
					LoggerDelResponse res = new LoggerDelResponse();
					res.setResponseRtnCode(rtnCode);
					res.setResponseMsg(msg);
					res.setResponseErrMsg(errMsg);

					listener.onHttpCompletion(res);
					task = null;
				}
			}
		};

		CCUConnection		ccuConn = new CCUConnection(context, 10000, 10000);
		task = new LoggerDelTask(context, reqHandler, ccuConn);

		task.createUrl(ipAddress, port, path);
		task.execute();
	}

	public void setHttpListener(HttpListener listener) {
		this.listener	= listener;
	}

	public void removeHttpListener() {
		this.listener	= null;
	}

	public void setCancel() {
		if (task != null) {
			task.cancel(true);
		}
	}


	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setPort(String value) {
		this.port = value;
	}
}
