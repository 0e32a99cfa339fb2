package com.dalratix.jp.dataviewer.http;

import android.content.Context;
import android.os.Handler;

import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.dalratix.jp.dataviewer.httpbase.HttpTask;
import com.dalratix.jp.dataviewer.util.CCUConnection;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

/**
 * Plain GET without body or extra headers.
 */
public class LoggerGetTask extends HttpTask<String, Void, Void> {

	private static final String METHOD = "GET";


	public LoggerGetTask(Context context, Handler handler, CCUConnection ccuConn) {
		super(context, handler, ccuConn);
	}

	/**
	 * fileName and fileLen are only passed on to HttpTask.
	 */
	public LoggerGetTask(Context context, Handler handler, String fileName, long fileLen, CCUConnection ccuConn) {
		super(context, handler, fileName, fileLen, ccuConn);
	}

	@Override
	protected Request createRequest(URI uri) {
		return getRequest(uri);
	}

	private Request getRequest(URI uri) {
		RequestBuilder builder = new RequestBuilder(METHOD).setURI(uri);
		return builder.build();
	}

	public void createUrl(String ipAddress, String port, String path) {
		String url = "http://" + ipAddress + ":" + port + path;
		setUrl(url);
	}

	@Override
	protected Map<String, Collection<String>> createHeaders() {
		// null means no extra headers. getRequest never calls this method.
		return null;
	}

}
