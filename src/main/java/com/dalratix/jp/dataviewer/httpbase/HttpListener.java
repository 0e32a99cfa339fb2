/*
 * Callback contract for HTTP completion, progress as total and current counts, and retry attempts.
 */
package com.dalratix.jp.dataviewer.httpbase;

import java.util.EventListener;

public interface HttpListener extends EventListener {

	abstract void onHttpCompletion(HttpResponse response);

	abstract void onHttpProgress(long total, long now);

	abstract void onHttpRetry(int retryCount);

}
