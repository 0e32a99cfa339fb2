/*
 * POSTs the string given to the first constructor as the request body. The request carries
 * Content-Type application/xml and a Content-Length header computed from that string. getRequest
 * builds the request with these headers on each call, and createUrl composes the target URL from
 * address, port and path.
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

public class ConfigPostTask extends HttpTask<String, Void, Void> {

	// プロトコル情報
	private static final String METHOD = "POST";
	private static final String HEAD_CONTENT_TYPE = "Content-Type";
	private static final String PARAM_APP_XML = "application/xml";
	private static final String HEAD_CONTENT_LENGTH = "Content-Length";

	/**
	 * Only the first constructor sets this field. createHeaders and getRequest both read it.
	 */
	private String sendDataStr;

	public ConfigPostTask(Context context, Handler handler, String sendDataStr, CCUConnection connection) {
		super(context, handler, connection);
		this.sendDataStr = sendDataStr;
	}
	
	/**
	 * Passes a file name and length to the base task. ConfigPostCall uses only the first
	 * constructor.
	 */
	public ConfigPostTask(Context context, Handler handler, String fileName, long fileLen, CCUConnection connection) {
		super(context, handler, fileName, fileLen, connection);
	}

	@Override
	protected Map<String, Collection<String>> createHeaders() {

		Map<String, Collection<String>> headers = new HashMap<String, Collection<String>>();

        // Each header gets its own one-element set of values.
        Collection<String> headerValueContType = new HashSet<String>();
        headerValueContType.add(PARAM_APP_XML);
        headers.put(HEAD_CONTENT_TYPE, headerValueContType);

        Collection<String> headerValueContLen = new HashSet<String>();
        // Counts bytes in the platform default charset, not characters. ASCII-only XML gives equal
        // counts, while a character such as "é" adds two bytes under UTF-8.
        headerValueContLen.add(String.valueOf(sendDataStr.getBytes().length));
        headers.put(HEAD_CONTENT_LENGTH, headerValueContLen);

		return headers;
	}

	@Override
	protected Request createRequest(URI uri) {
		// リクエストに必要な情報を設定
		return getRequest(uri);
	}

	public void createUrl(String ipAddress, String port, String path) {
		String url = "http://" + ipAddress + ":" + port + path;
		setUrl(url);
	}

	/**
	 * リクエストを生成
	 *
	 * @param uri
	 * @return リクエスト
	 */
	private Request getRequest(URI uri) {

        RequestBuilder requestBuilder = new RequestBuilder(METHOD).setURI(uri);

        // The headers are built again each time a request is created, so the length always matches
        // the current body string.
        Map<String, Collection<String>> headers = createHeaders();
        requestBuilder.setHeaders(headers);

        // The same string measured in createHeaders is sent as the body.
        requestBuilder.setBody(sendDataStr);

        return requestBuilder.build();
	}
}
