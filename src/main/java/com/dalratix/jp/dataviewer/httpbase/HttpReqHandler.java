package com.dalratix.jp.dataviewer.httpbase;

import android.os.Handler;
import android.os.Message;

public abstract class HttpReqHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		// Reads the three keys HttpTask.httpFinish puts in the Bundle. A missing status key reads
		// as 0 and missing strings read as null.
		onHttpFinal(msg.getData().getInt(HttpTask.PARA_STATUS_CODE),
				msg.getData().getString(HttpTask.PARA_RES_MSG),
				msg.getData().getString(HttpTask.PARA_ERR_MSG));
	}

	/**
	 * @brief called with the final http status, response message and error message
	 */
	public abstract void onHttpFinal(int statusCode, String retMsg, String errMsg);

}
