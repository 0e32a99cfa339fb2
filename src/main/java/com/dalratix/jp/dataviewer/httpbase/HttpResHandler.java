/*
 * Collects one HTTP response for HttpTask, either appending the body as UTF-8 text or streaming it
 * into a local file. The client calls onStatusReceived first, and its code gates file writing.
 * onHeadersReceived then deletes any existing file at the target path, onBodyPartReceived handles
 * each chunk, and onCompleted returns a three-element list of status code, status text and text
 * body. All of this state lives in fields and is never reset, so each request needs a fresh
 * instance.
 */
package com.dalratix.jp.dataviewer.httpbase;

import android.content.Context;
import android.util.Log;

import com.ning.http.client.AsyncHandler;
import com.ning.http.client.HttpResponseBodyPart;
import com.ning.http.client.HttpResponseHeaders;
import com.ning.http.client.HttpResponseStatus;
import com.dalratix.jp.dataviewer.util.Utility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class HttpResHandler implements AsyncHandler<List<String>> {

	private static final int OTHER_ERR = -2;
	private final static String MODE = "rw";

	private RandomAccessFile output = null;
	/**
	 * Stays -1 if no status arrives; -2 marks a local file write failure.
	 */
	private int rtnCode = -1;
	private String rtnMsg = "";
	private String fileName;
	private long fileLen;
	private String xml;
	private Context context;

	private int type;
	public static final int TYPE_XML = 1;
	public static final int TYPE_FILE = 2;

	public HttpResHandler(Context context, int type){
		this.context = context;
		this.type = type;
		fileName = null;
		xml = "";
	}

	public HttpResHandler(Context context, int type, String fileName, long fileLen){
		this.context = context;
		this.type = type;
		this.fileName = fileName;
		this.fileLen = fileLen;
		xml = null;
	}

	@Override
	public STATE onBodyPartReceived(HttpResponseBodyPart part) {
		if(type == TYPE_XML){
			try {
				xml +=  new String(part.getBodyPartBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				rtnCode = -1;
				rtnMsg = "";
				xml = null;
				Log.e(this.getClass().getName(), "UnsupportedEncodingException");
			}
		}else if(type == TYPE_FILE){
			// Only 2xx responses are written. After a write failure sets rtnCode to -2, every
			// later chunk is skipped as well.
			if(rtnCode >= 200 && rtnCode <=299){
				try {
					// The file is opened on the first written chunk, so a non-2xx response leaves
					// no file behind.
					if (output == null){
						output = new RandomAccessFile(fileName, MODE);
						createAppHeader();
						Log.i(this.getClass().getName(), "create file: "+fileName);
					}
					output.write(part.getBodyPartBytes(), 0, part.getBodyPartBytes().length);
				} catch (IOException e) {
					rtnCode = OTHER_ERR;
					rtnMsg = Utility.getStrIOErrorCode(context, e);
					xml = null;
				} catch (Exception e) {
					rtnCode = OTHER_ERR;
					rtnMsg = "SD write error";
					xml = null;
				}

			}
		}
		return STATE.CONTINUE;
	}

	@Override
	public STATE onStatusReceived(HttpResponseStatus status) throws Exception {
		rtnCode = status.getStatusCode();
		rtnMsg = status.getStatusText();
		Log.i(this.getClass().getName(), " onStatusReceived code: " + rtnCode + " msg: " + rtnMsg);
		return STATE.CONTINUE;
	}

	@Override
	public STATE onHeadersReceived(HttpResponseHeaders headers) throws Exception {
		Log.i(this.getClass().getName(), " HeadersReceived: "+headers.getUrl());
		// Only file mode sets fileName. Mode rw does not truncate, so without this delete an
		// older, longer file would keep its stale tail bytes.
		if (fileName != null) {
			try {
				File file = new File(fileName);
				if (file.exists()) {
					if (output != null) {
						output.close();
						output = null;
					}
					file.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(this.getClass().getName(), e.toString());
			}
		}
		return STATE.CONTINUE;
	}

	@Override
	public void onThrowable(Throwable throwable) {
		// onCompleted is not called after a failure, so the file that a body part opened is closed here.
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public List<String> onCompleted() throws Exception {
		if(type == TYPE_FILE){
			try{
				output.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		List<String> rtnList = new ArrayList<String>();
		rtnList.add(String.valueOf(rtnCode));
		rtnList.add(rtnMsg);
		rtnList.add(xml);
		return rtnList;
	}

	public static final String INIT_INIT = "INIT";

	/**
	 * Prefixes the file with a 20-byte header: the four ASCII bytes of INIT, then a big-endian
	 * long zero and the expected length fileLen. Body bytes therefore start at offset 20.
	 */
	private boolean createAppHeader() throws IOException {
		if (output != null) {
			byte[] buf = INIT_INIT.getBytes();
			output.write(buf, 0, buf.length);
			output.writeLong(0);
			output.writeLong(fileLen);
		} else {
			return false;
		}
		return true;
	}

}
