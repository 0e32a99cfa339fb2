/*
 * Runs one HTTP request on an AsyncTask background thread and reports the outcome to a Handler as
 * a Message. Subclasses supply the request through createRequest, and the caller sets the URL, and
 * optionally the timeouts, before execute. doInBackground parses the URL, builds a client with no
 * retries, and binds the process to the CCU network when a connection object is given. It then
 * waits for an HttpResHandler to finish and copies its results into the status fields, which
 * httpFinish packs into a Bundle under the PARA_ keys that HttpReqHandler reads.
 */
package com.dalratix.jp.dataviewer.httpbase;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.Request;
import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.util.CCUConnection;
import com.dalratix.jp.dataviewer.util.Utility;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public abstract class HttpTask<T1 , T2 , T3> extends AsyncTask<T1, T2, T3> {

	private Context context;
	/**
	 * When non-null, selects file download mode: the body goes to this path instead of being
	 * returned as text.
	 */
	private String fileName;
	private long fileLen;

	private int httpStatus = 0;					//http code 200...
	private String httpRetMsg = null;			//http response message
	private String httpErrMsg = null;			//http response error  message

	public static final String PARA_STATUS_CODE = "http_status_code";
	public static final String PARA_RES_MSG = "http_response_msg";
	public static final String PARA_ERR_MSG = "http_response_err_msg";

	public static final int OTHER_ERR = -2;
	public static final int PARA_ERROR = -1;

	private String url = null;
	/**
	 * Both timeouts default to 1,200,000 ms, that is 20 minutes.
	 */
	private int connectionTimeout = 1200000;
	private int requestTimeout = 1200000;
	private AsyncHttpClient httpClient;
	private Handler requestHandler ;
	private CCUConnection ccuConnection;

	protected abstract Request createRequest(URI uri);
	protected abstract Map<String, Collection<String>> createHeaders();

	public HttpTask(Context context, Handler handler, CCUConnection ccuConnection) {
		this.context = context;
		this.requestHandler = handler;
		fileName = null;
		this.ccuConnection = ccuConnection;
	}

	public HttpTask(Context context, Handler handler, String fileName, long fileLen, CCUConnection ccuConnection) {
		this.context = context;
		this.requestHandler = handler;
		this.fileName = fileName;
		this.fileLen = fileLen;
		this.ccuConnection = ccuConnection;
	}

	@Override
	protected void onPreExecute() {}

	@Override
	protected T3 doInBackground(T1... params) {
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			// A malformed URL reports PARA_ERROR with a localized message, and no request is sent.
			httpStatus = PARA_ERROR;
			httpErrMsg = context.getString(R.string.msg_http_error_uri);
			httpFinish();
			return null;
		}
		Request request = createRequest(uri);
		// A null request ends the task without sending any message to the handler.
		if(request == null){
			return null;
		}
		AsyncHttpClientConfig config = new AsyncHttpClientConfig.Builder()
		.setConnectionTimeoutInMs(connectionTimeout)
		.setRequestTimeoutInMs(requestTimeout)
		.setMaxRequestRetry(0)
		.build();
		httpClient = new AsyncHttpClient(config);
		try {
			if(ccuConnection != null)
				ccuConnection.bindProcessToCCUNetwork();
			Future<List<String>> future = null;
			if(fileName != null){
				future = httpClient.executeRequest(request, new HttpResHandler(context, HttpResHandler.TYPE_FILE, this.fileName , this.fileLen));
			}else{
				future = httpClient.executeRequest(request, new HttpResHandler(context, HttpResHandler.TYPE_XML));
			}
			Log.i("HTTP:","▽URL:"+url);
			// future.get() blocks this background thread until the response handler's onCompleted
			// returns its list.
			Log.i("HTTP:","▽future:"+future.get().get(0));

			httpClient.close();
			httpStatus = Integer.parseInt(future.get().get(0));
			// Index 1 is the server's status text, stored as the error message. Index 2 is the
			// text body, delivered as the response message; in file mode it is null.
			httpErrMsg = future.get().get(1);
			httpRetMsg = future.get().get(2);
			httpFinish();
		} catch (IOException ex) {
			httpClient.close();
			httpStatus = OTHER_ERR;
			httpErrMsg = Utility.getStrIOErrorCode(context, ex);
			httpFinish();
		} catch (Exception ex) {
			// Any other failure, such as an execution error thrown by the future, reports
			// OTHER_ERR with an empty message.
			httpClient.close();
			httpStatus = OTHER_ERR;
			httpErrMsg = "";
			httpFinish();
		}
		// Reached after the success path and after both catch branches, so the network binding is
		// released in each of them.
		if(ccuConnection != null)
			ccuConnection.resetBoundNetwork();
		return null;
	}

	@Override
	protected void onProgressUpdate(T2... values) {}

	@Override
	protected void onPostExecute(T3 params) {}

	@Override
	protected void onCancelled() {
		if (httpClient != null) {
			httpClient.close();
		}
	}

	protected void httpFinish() {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt(PARA_STATUS_CODE, httpStatus);
		b.putString(PARA_ERR_MSG, httpErrMsg);
		b.putString(PARA_RES_MSG, httpRetMsg);
		msg.setData(b);
		requestHandler.sendMessage(msg);
	}

	/**
	 * @brief setUrl
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @brief set connection timeout (ms)
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * @brief set request timeout (ms)
	 */
	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

}
