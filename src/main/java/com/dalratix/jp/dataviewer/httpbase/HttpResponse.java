package com.dalratix.jp.dataviewer.httpbase;

/**
 * HttpResponse is used to store http response.
 */
public class HttpResponse {

	/**
	 * Plain holder with no checks or defaults: the code reads 0 and the strings read null until
	 * set.
	 */
	private int responseRtnCode;
	private String responseMsg;
	private String responseErrMsg;

	/**
	 * @return the rrspone return code
	 */
	public int getResponseRtnCode() {
		return responseRtnCode;
	}

	/**
	 * @param responseRtnCode
	 *            the setting http rrspone code
	 */
	public void setResponseRtnCode(int responseRtnCode) {
		this.responseRtnCode = responseRtnCode;
	}

	/**
	 * @return the response message
	 */
	public String getResponseMsg() {
		return responseMsg;
	}

	/**
	 * @param responseMsg
	 *            response message
	 */
	public void setResponseMsg(String responseMsg) {
		this.responseMsg = responseMsg;
	}

	/**
	 * @return error messeage
	 */
	public String getResponseErrMsg() {
		return responseErrMsg;
	}

	/**
	 * @param responseErrMsg
	 */
	public void setResponseErrMsg(String responseErrMsg) {
		this.responseErrMsg = responseErrMsg;
	}

}
