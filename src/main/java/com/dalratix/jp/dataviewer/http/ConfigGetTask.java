/*
 * Sends a plain GET with no extra headers and no body. The URL is built from the address, port and
 * path given to createUrl. It plugs into HttpTask by overriding createHeaders and createRequest.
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
import java.util.Map;

public class ConfigGetTask extends HttpTask<String, Void, Void> {

	// プロトコル情報
	private static final String METHOD = "GET";

	public ConfigGetTask(Context context, Handler handler, CCUConnection connection) {
		super(context, handler, connection);
	}
	
	/**
	 * Passes a file name and length to the base task. ConfigGetCall uses only the first
	 * constructor.
	 */
	public ConfigGetTask(Context context, Handler handler, String fileName, long fileLen, CCUConnection connection) {
		super(context, handler, fileName, fileLen, connection);
	}

	@Override
	protected Map<String, Collection<String>> createHeaders() {
		// No custom headers. getRequest does not use this method.
		return null;
	}

	@Override
	protected Request createRequest(URI uri) {
		// リクエストに必要な情報を設定
		return getRequest(uri);
	}

	public void createUrl(String ipAddress, String port, String path) {
		// The path is appended as-is, so it must start with "/".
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
		// リクエストを生成
		RequestBuilder requestBuilder = new RequestBuilder(METHOD).setURI(uri);

		return requestBuilder.build();
	}
}
