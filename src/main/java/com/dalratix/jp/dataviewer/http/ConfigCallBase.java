/*
 * Holds the state and XML names shared by the configuration GET and POST calls. Callers set the
 * listener, IP address and port before exec, and each subclass stores the context and request type
 * when exec runs. The constants name the root element, the logging-mode element and its
 * select/mode attributes, and the record-line-node coordinate attributes.
 */
package com.dalratix.jp.dataviewer.http;

import android.content.Context;

import com.dalratix.jp.dataviewer.httpbase.HttpListener;

public abstract class ConfigCallBase {

	protected static final String XML_TAG_ROOT = "configurations";
	protected static final String XML_TAG_MODE = "logging-mode";
	protected Context context;
	protected HttpListener listener = null;
	protected String ipAddress;
	protected String port;
	protected String type;

	public static final long STATUS_CODE_OK = 200L;
	/**
	 * The same value is passed as both the connection timeout and the request timeout in each
	 * call.
	 */
	protected static final int TIMEOUT_CONNECT = 10000;
	protected static final int TIMEOUT_REQUEST = 10000;
	protected static final String XML_ATTR_SELECT = "select";
	protected static final String XML_ATTR_MODE = "mode";
	public static final String XML_VALUE_STREET = "sd";
	public static final String XML_VALUE_TRACK = "hd";
	protected static final String XML_VALUE_MANUAL = "manual";
	protected static final String XML_VALUE_AUTO = "auto";

	protected static final String XML_TAG_REC_LINE = "record-line-node";
	protected static final String XML_ATTR_LNG = "longitude";
	protected static final String XML_ATTR_LAT = "latitude";
	protected static final String XML_ATTR_RADIUS = "radius";
	/**
	 * Text found in place of a coordinate when the device has no valid point.
	 */
	protected static final String XML_VALUE_NAN ="NaN";

	public void setHttpListener(HttpListener listener) {
		this.listener = listener;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
