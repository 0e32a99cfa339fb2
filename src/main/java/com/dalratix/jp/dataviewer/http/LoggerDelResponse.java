/*
 * Result of LoggerDelCall; it adds nothing to HttpResponse.
 */
package com.dalratix.jp.dataviewer.http;

import com.dalratix.jp.dataviewer.httpbase.HttpResponse;

public class LoggerDelResponse extends HttpResponse {
}
