/*
 * An HttpTask that builds a DELETE request carrying a Content-Length: 0 header, aimed at a URL
 * joined from host, port and path.
 */
package com.dalratix.jp.dataviewer.http;

import android.content.Context;
import android.os.Handler;

import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.dalratix.jp.dataviewer.httpbase.HttpTask;
import com.dalratix.jp.dataviewer.util.CCUConnection;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class LoggerDelTask extends HttpTask<String, Void, Void> {

	private static final String METHOD = "DELETE";

	private static final String CONTENT_LENGTH = "Content-Length";


	public LoggerDelTask(Context context, Handler handler, CCUConnection ccuConn) {
		super(context, handler, ccuConn);
	}

	@Override
	protected Request createRequest(URI uri) {
		return getRequest(uri);
	}

	private Request getRequest(URI uri) {
		RequestBuilder builder = new RequestBuilder(METHOD).setURI(uri);
		builder.setHeaders(createHeaders());
		return builder.build();
	}

	@Override
	protected Map<String, Collection<String>> createHeaders() {
		Map<String, Collection<String>> map = new HashMap<String, Collection<String>>();

		Collection<String> col = new HashSet<String>();
		col.add("0");
		map.put(CONTENT_LENGTH, col);
		return map;
	}

	public void createUrl(String ipAddress, String port, String path) {
		String url = "http://" + ipAddress + ":" + port + path;
		setUrl(url);
	}
}
