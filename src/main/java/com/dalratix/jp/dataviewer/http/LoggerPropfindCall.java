/*
 * Runs a LoggerPropfindTask and reads the XML reply for the quota-used-bytes and
 * quota-available-bytes of the entry whose href is "/", delivering them in a LoggerPropResponse.
 * xmlParse walks the pull-parser events, remembering the name of the current start tag so that
 * setText knows which element each text belongs to. isParse records whether the latest href was
 * "/".
 */
package com.dalratix.jp.dataviewer.http;

import android.content.Context;
import android.util.Xml;

import com.dalratix.jp.dataviewer.httpbase.HttpListener;
import com.dalratix.jp.dataviewer.httpbase.HttpReqHandler;
import com.dalratix.jp.dataviewer.util.CCUConnection;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoggerPropfindCall {

	private static final String TAG_HREF = "href";
	private static final String TAG_AVAILABLE = "quota-available-bytes";
	private static final String TAG_USED = "quota-used-bytes";
	private String			ipAddress;
	private String			port;
	private LoggerPropfindTask		task;
	private HttpListener	listener	= null;
	/**
	 * true only between an href of "/" and the next href with any other value.
	 */
	private boolean isParse;
	/**
	 * A new array for each parse is handed to its response, so a later exec does not overwrite
	 * values already delivered.
	 */
	private long[]		bytes	= new long[2];  // 0:tag_used 1:tag_available

	public void exec(Context context, String path) {
		HttpReqHandler reqHandler = new HttpReqHandler() {
			@Override
			public void onHttpFinal(int rtnCode, String msg, String errMsg) {

				if (listener != null) {
					LoggerPropResponse res = new LoggerPropResponse();
					res.setResponseRtnCode(rtnCode);
					res.setResponseMsg(msg);
					res.setResponseErrMsg(errMsg);

					try {
						if ((msg != null) && (! "".equals(msg))) {

							// Upper-case D prefixes are lower-cased in start and end tags, so both
							// spellings parse alike.
							msg = msg.replace("<D:", "<d:");
							msg = msg.replace("</D:", "</d:");
							xmlParse(msg);
							// Set even when no "/" entry was found. The array then holds zeros.
							res.setLoggerByte(bytes);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					listener.onHttpCompletion(res);
					task = null;
				}
			}

		};

		CCUConnection		ccuConn = new CCUConnection(context, 10000, 10000);
		task = new LoggerPropfindTask(context, reqHandler, ccuConn);

		task.createUrl(ipAddress, port, path);
		task.execute();
	}

	private void xmlParse(String xml) {

		XmlPullParser parser = Xml.newPullParser();
		int     eventType = XmlPullParser.START_DOCUMENT;
		// Holds the name of the latest start tag and is cleared at each end tag, so whitespace
		// between elements reaches setText with an empty name and matches nothing.
		String	parseString = "";

		// Reset so quota values from an earlier entry or call are not attributed to the next one.
		isParse = false;
		bytes = new long[2];

		try {
			parser.setInput(new StringReader(xml));
		} catch (XmlPullParserException e) {
			bytes = null;
		}
	    try {
	    	eventType = parser.getEventType();
	    	while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
					case XmlPullParser.START_TAG:
						parseString = parser.getName();
						break;
					case XmlPullParser.END_TAG:
						parseString = "";
						break;
					case XmlPullParser.TEXT:
						// 情報セット処理へ
						setText(parser, parseString);
						break;
				}

				// 次の解析位置に移動する
				eventType = parser.next();
			}
	    } catch (Exception ex) {
	      // An error mid-document ends parsing and keeps the values read so far.
	      ex.printStackTrace();
	    }
	}

	private void setText(XmlPullParser parser, String name) {

		// <D:href>タグ
		String value = parser.getText();
		// Each href begins a new entry. For example, with hrefs "/" then "/a/", quota values after
		// "/a/" are ignored, and a second "/" resets both slots to 0.
		if (TAG_HREF.equals(name)) {
			if ("/".equals(value)) {
				isParse = true;
				bytes[0] = 0;
				bytes[1] = 0;
			} else {
				isParse = false;
			}
		} else if (TAG_AVAILABLE.equals(name)) {	// <D:quota-available-bytes>タグ
			if (isParse == true) {
				// Text that is not a whole number throws NumberFormatException, which xmlParse
				// catches, ending the parse.
				bytes[1] = Long.parseLong(value);
			}
		} else if (TAG_USED.equals(name)){	// <D:quota-used-bytes>タグ
			if (isParse == true) {
				bytes[0] = Long.parseLong(value);
			}
		}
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
			task = null;
		}
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setPort(String value) {
		this.port = value;
	}
}
