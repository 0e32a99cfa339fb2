/*
 * Sends a GET to ipAddress:port plus path through ConfigGetTask. When the request finishes, it
 * builds a ConfigGetResponse from the status, body and error text. The body is then parsed
 * according to the request type: logging mode, or auto-lap start and end points. The response goes
 * to the listener. setIpAddress and setPort must be called before exec. With no listener, the
 * result is neither parsed nor delivered.
 */
package com.dalratix.jp.dataviewer.http;

import android.content.Context;
import android.content.res.Resources;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.httpbase.HttpReqHandler;
import com.dalratix.jp.dataviewer.model.AutoLapData;
import com.dalratix.jp.dataviewer.util.CCUConnection;
import com.dalratix.jp.dataviewer.util.XMLProc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ConfigGetCall extends ConfigCallBase {

	public static final String GET_TYPE_LOGGING_MODE = "GET_TYPE_LOGGING_MODE";
	public static final String GET_TYPE_AUTOLAP = "GET_TYPE_AUTOLAP";
	
    /**
     * Kept until the handler runs, and cleared only when a listener is set.
     */
    private ConfigGetTask task;

    public void exec( Context context, String type, String path) {
        this.context = context;
        this.type = type;
        HttpReqHandler handler = new HttpReqHandler() {
            @Override
            public void onHttpFinal(int statusCode, String retMsg, String errMsg) {
                if (listener != null) {
                	// 返却データの作成（Model）
                	ConfigGetResponse res = new ConfigGetResponse();
                	res.setResponseRtnCode(statusCode);
                	// The body is handed over as retMsg and is stored as the response message,
                	// which the parsers read.
                	res.setResponseMsg(retMsg);
                	res.setResponseErrMsg(errMsg);
                	res.setType(ConfigGetCall.this.type);
                	
                	// Any other type is delivered with only the raw fields filled in.
                	if (GET_TYPE_LOGGING_MODE.equals(ConfigGetCall.this.type)) {
                		parseLoggingMode(res);
                	} else if (GET_TYPE_AUTOLAP.equals(ConfigGetCall.this.type)) {
                		parseAutolap(res);
                	}

                	listener.onHttpCompletion(res);
 
                    task = null;
                }
            }
        };
        CCUConnection connection = new CCUConnection(context, TIMEOUT_CONNECT, TIMEOUT_REQUEST);
        task = new ConfigGetTask(context, handler, connection);
        task.createUrl(ipAddress, port, path);
        task.setConnectionTimeout(TIMEOUT_CONNECT);
        task.setRequestTimeout(TIMEOUT_REQUEST);
        task.execute();
    }
    
    /**
     * The mode is "sd" only when the first element has select "manual" and mode "sd". Manual with
     * any other mode gives "hd". So does a null or unparsable body. When select is not manual, no
     * mode is set.
     */
    private void parseLoggingMode(ConfigGetResponse res) {

		if (res != null && res.getResponseMsg() != null) {
			String receiveData = res.getResponseMsg();

			XMLProc parser = new XMLProc();
			ArrayList<LinkedHashMap<String, String>> loggingList = parser.parseXMLString(receiveData);
			if (loggingList != null) {
				// String.valueOf turns a missing attribute into "null", so the comparison fails
				// instead of throwing.
				if (String.valueOf(loggingList.get(0).get(XML_ATTR_SELECT)).equals(XML_VALUE_MANUAL)) {
					if (String.valueOf(loggingList.get(0).get(XML_ATTR_MODE)).equals(XML_VALUE_STREET)) {
						res.setMode(XML_VALUE_STREET);
					} else {
						res.setMode(XML_VALUE_TRACK);
					}
				}
			} else {
				res.setMode(XML_VALUE_TRACK);
			}
		} else {
			res.setMode(XML_VALUE_TRACK);
		}
    }
    
    private void parseAutolap(ConfigGetResponse res) {
		if (res == null || res.getResponseMsg() == null) {
			return;
		}
		String receiveData = res.getResponseMsg();

		XMLProc parser = new XMLProc();
		ArrayList<LinkedHashMap<String, String>> autolapList = parser.parseXMLString(receiveData);
		if (autolapList == null) {
			return;
		}
		Double latStart = 0.0;
		Double lngStart = 0.0;
		Double latEnd = 0.0;
		Double lngEnd = 0.0;

		// The file name and the English-formatted date of this moment label the AutoLapData.
		Date today = new Date();
		Resources resources = context.getResources();
		String filename = resources.getString(R.string.file_name_receive);

		String dateString = resources.getString(R.string.format_date);
		SimpleDateFormat df = new SimpleDateFormat(dateString, Locale.ENGLISH);
		String dateText = df.format(today);

		// 受け取ったXMLにおいて有効なデータが入っているか判定
		for (int i = 0; i < 2; i++) {
			// The first element is the start point and the second is the end point. If either
			// coordinate of a point is "NaN", the response is marked not effective and that point
			// stays 0.0.
			if (XML_VALUE_NAN.equals(autolapList.get(i).get(XML_ATTR_LAT)) || XML_VALUE_NAN.equals(autolapList.get(i).get(XML_ATTR_LNG))) {
				res.setEffective(false);
			} else {
				if (i == 0) {
					latStart = Double.valueOf(autolapList.get(i).get(XML_ATTR_LAT));
					lngStart = Double.valueOf(autolapList.get(i).get(XML_ATTR_LNG));
					// Skips the end-point assignments, so element 0 fills only the start values.
					continue;
				}
				latEnd = Double.valueOf(autolapList.get(i).get(XML_ATTR_LAT));
				lngEnd = Double.valueOf(autolapList.get(i).get(XML_ATTR_LNG));
			}
		}
		// Midpoint of the two points. For example, latitudes 35.0 and 35.2 give 35.1. A point left
		// at 0.0 pulls the center toward zero.
		Double latCenter = (latStart + latEnd) / 2;
		Double lngCenter = (lngStart + lngEnd) / 2;

		AutoLapData data = new AutoLapData(filename, dateText, latStart, lngStart, latEnd, lngEnd, latCenter, lngCenter, 0.0F);
		res.setAutoLapData(data);
    }
}
