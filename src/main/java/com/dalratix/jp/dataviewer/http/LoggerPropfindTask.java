/*
 * Sends a WebDAV PROPFIND request that asks the server for its available and used quota bytes,
 * using the HttpTask background path. The caller sets the target with createUrl before execution.
 * HttpTask then calls createRequest, which assigns the XML body first and only afterwards builds
 * the headers, because the Content-Length value is taken from that body.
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

public class LoggerPropfindTask extends HttpTask<String , Void , Void> {

	private static final String METHOD = "PROPFIND";
	private static final String PARA_TEXT_XML = "text/xml";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_LENGTH = "Content-Length";

	private String xml;

	public LoggerPropfindTask(Context context , Handler handler, CCUConnection ccuConnection) {
		super(context, handler, ccuConnection);
	}

	@Override
	protected Request createRequest(URI uri) {
		return getRequest(uri);
	}

	private Request getRequest(URI uri) {
		RequestBuilder builder = new RequestBuilder(METHOD).setURI(uri);

		xml = "<D:propfind xmlns:D=\"DAV:\">\n" + "<D:prop>\n"
				+ "<D:quota-available-bytes/>\n" + "<D:quota-used-bytes/>\n"
				+ "</D:prop>\n" + "</D:propfind>";
		// createHeaders reads xml, so it must run after the body string is assigned above; if
		// called earlier it would find xml still null.
		builder.setHeaders(createHeaders());
		builder.setBody(xml);
		return builder.build();
	}

	@Override
	protected Map<String, Collection<String>> createHeaders() {
		Map<String, Collection<String>> headers = new HashMap<String, Collection<String>>();
		Collection<String> value = new HashSet<String>();

		value.add(PARA_TEXT_XML);
		headers.put(CONTENT_TYPE, value);

		value = new HashSet<String>();
		// The length counts characters, which equals the byte count here because the body is plain
		// ASCII.
		value.add(String.valueOf(xml.length()));
		headers.put(CONTENT_LENGTH, value);
		return headers;
	}

	public void createUrl(String ipAddress, String portNo, String path) {
		setUrl("http://" + ipAddress + ":" + portNo + path);
	}
}
