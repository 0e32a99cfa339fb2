/*
 * Builds an XML body, either a logging mode or a pair of record-line-node points, and POSTs it to
 * ipAddress:port plus path through ConfigPostTask. On completion, the listener receives a
 * ConfigPostResponse holding the status, body, error text and type. The body is not parsed.
 * setIpAddress and setPort must be set before either entry point is called.
 */
package com.dalratix.jp.dataviewer.http;

import android.content.Context;

import com.dalratix.jp.dataviewer.httpbase.HttpReqHandler;
import com.dalratix.jp.dataviewer.util.CCUConnection;
import com.dalratix.jp.dataviewer.util.XMLProc;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ConfigPostCall extends ConfigCallBase {

	public static final String POST_TYPE_LOGGING_MODE = "POST_TYPE_LOGGING_MODE";
	public static final String POST_TYPE_AUTOLAP = "POST_TYPE_AUTOLAP";

    private ConfigPostTask task;

    /**
     * postData becomes the mode attribute, and select is always sent as manual.
     */
    public void execPostLoggingMode( Context context, String type, String path, String postData) {

        String sendData = createLoggingModePostString(postData);
        this.exec(context, type, path, sendData);
    }

    public void execPostAutolapData( Context context, String type, String path, double startLat, double startLon, double endLat, double endLon) {

        String sendData = createAutolapDataPostString(startLat, startLon, endLat, endLon);
        this.exec(context, type, path, sendData);
    }

    private void exec(Context context, String type, String path, String sendData) {
        this.context = context;
        this.type = type;
        HttpReqHandler handler = new HttpReqHandler() {
            @Override
            public void onHttpFinal(int statusCode, String retMsg, String errMsg) {
                if (listener != null) {
                	// 返却データの作成（Model）
                	ConfigPostResponse res = new ConfigPostResponse();
                	res.setResponseRtnCode(statusCode);
                	res.setResponseMsg(retMsg);
                	res.setResponseErrMsg(errMsg);
                	res.setType(ConfigPostCall.this.type);

                	listener.onHttpCompletion(res);

                    // The task is released only when a listener is set.
                    task = null;
                }
            }
        };
        CCUConnection connection = new CCUConnection(context, TIMEOUT_CONNECT, TIMEOUT_REQUEST);
        task = new ConfigPostTask(context, handler, sendData, connection);
        task.createUrl(ipAddress, port, path);
        task.setConnectionTimeout(TIMEOUT_CONNECT);
        task.setRequestTimeout(TIMEOUT_REQUEST);
        task.execute();
    }

    private String createLoggingModePostString(String postData) {

    	XMLProc create = new XMLProc();
    	LinkedHashMap<String, String> configurationsTag = new LinkedHashMap<String, String>();
    	// The "NODE_NAME" entry carries the element name. The following entries carry the select
    	// and mode values in insertion order, which the LinkedHashMap preserves.
    	configurationsTag.put("NODE_NAME", XML_TAG_MODE);
    	configurationsTag.put(XML_ATTR_SELECT, XML_VALUE_MANUAL.toLowerCase());
    	configurationsTag.put(XML_ATTR_MODE, postData);

    	return create.createXMLString(XML_TAG_ROOT, configurationsTag);
    }

    private String createAutolapDataPostString(double startLat, double startLon, double endLat, double endLon) {

    	XMLProc create = new XMLProc();
    	LinkedHashMap<String, String> configStartTag = new LinkedHashMap<String, String>();

    	ArrayList<LinkedHashMap<String, String>> configurationsTagList = new ArrayList<LinkedHashMap<String, String>>();
    	// The start point is added before the end point. This matches the GET parser, which reads
    	// element 0 as start and element 1 as end.
    	configStartTag.put("NODE_NAME", XML_TAG_REC_LINE);
    	// Double.toString writes NaN as "NaN", the same text the GET parser treats as "no valid
    	// point".
    	configStartTag.put(XML_ATTR_LNG, Double.toString(startLon));
    	configStartTag.put(XML_ATTR_LAT, Double.toString(startLat));
    	configurationsTagList.add(configStartTag);

    	LinkedHashMap<String, String> configEndTag = new LinkedHashMap<String, String>();
    	configEndTag.put("NODE_NAME", XML_TAG_REC_LINE);
    	configEndTag.put(XML_ATTR_LNG, Double.toString(endLon));
    	configEndTag.put(XML_ATTR_LAT, Double.toString(endLat));
    	configurationsTagList.add(configEndTag);

    	return create.createXMLString(XML_TAG_ROOT, configurationsTagList);
    }
}
