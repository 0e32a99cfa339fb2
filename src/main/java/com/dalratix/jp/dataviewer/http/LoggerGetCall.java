package com.dalratix.jp.dataviewer.http;

import android.content.Context;
import android.os.Handler;

import com.dalratix.jp.dataviewer.httpbase.HttpListener;
import com.dalratix.jp.dataviewer.httpbase.HttpReqHandler;
import com.dalratix.jp.dataviewer.util.CCUConnection;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;

public class LoggerGetCall {

	public static final String GET_TYPE_LIST = "LIST";
	public static final String GET_TYPE_DATA = "DATA";

	public static final String TAG_SHOWING_START = "showing_start";
	public static final String TAG_SHOWING_END = "showing_end";
	public static final String TAG_SHOWING_TOTAL = "showing_total";
	private static final String TAG_TD = "td";
	private static final String TAG_A = "a";
	private static final String TEXT_DIR = "[DIR]";
	private static final String TEXT_FIL = "[FIL]";
	private static final String TAG_TR = "tr";


	private String			ipAddress;
	private String			port;
	private String			path;
	private LoggerGetTask	task;
	private HttpListener	listener	= null;
	private List<LoggerData>	logger;
	private LoggerData		loggerData;
	private int				parsePos	= 0;
	private String			getType;


	/**
	 * fileName and fileLen are only forwarded to LoggerGetTask.
	 */
	public void exec(Context context, String getType, String path, String fileName,
					 long fileLen) {
		this.path = path;
		setGetType(getType);

		HttpReqHandler reqHandler = new HttpReqHandler() {
			@Override
			public void onHttpFinal(int rtnCode, String msg, String errMsg) {

				// Without a listener the result is dropped and task is not cleared.
				if (listener != null) {
					LoggerGetResponse res = new LoggerGetResponse();
					res.setResponseRtnCode(rtnCode);
					res.setResponseMsg(msg);
					res.setResponseErrMsg(errMsg);

					if (GET_TYPE_LIST.equals(LoggerGetCall.this.getType)) {
						try {
							// A null or empty body leaves the list null and the counters at 0.
							if ((msg != null) && (! "".equals(msg))) {

								// HTMLの解析を行う
								parseDocument(Jsoup.parse(msg), res);
							}
						} catch (Exception e) {
							// Parse errors are only printed, so the listener still receives the
							// response.
							e.printStackTrace();
						}
					}
					listener.onHttpCompletion(res);
					task = null;
				}
			}
		};

		CCUConnection		ccuConn = new CCUConnection(context, 10000, 10000);
		task = new LoggerGetTask(context, reqHandler, fileName, fileLen, ccuConn);

		task.createUrl(ipAddress, port, this.path);
		task.execute();
	}

	public FileDownloader execDownloadFile(Context context, String getType, String path, String fileName) {

		this.path = path;
		setGetType(getType);

		String url = "http://" + ipAddress + ":" + port + this.path;
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, and the download callbacks arrive there.
		Handler handler = new Handler();
		// The listener reference is copied now; later setHttpListener or removeHttpListener calls
		// do not reach this downloader.
		FileDownloader downloader = new FileDownloader(context, url, fileName, handler, listener);
		downloader.start();

		return downloader;
	}

	protected static void parseDocument(Document doc, LoggerGetResponse res) {
		// Each counter comes from the first element with that tag; a missing tag or text that is
		// not an integer leaves the field unchanged, which is 0 on a new response.
		try {
			// 開始Index
			Element elem = doc.select(TAG_SHOWING_START).first();
			if (elem != null) {
				String str = elem.text();
				if (str != null) {
					res.startIdx = Integer.parseInt(str.trim());
				}
			}
		} catch (NumberFormatException e) {}
		try {
			// 終了Index
			Element elem = doc.select(TAG_SHOWING_END).first();
			if (elem != null) {
				String str = elem.text();
				if (str != null) {
					res.endIdx = Integer.parseInt(str.trim());
				}
			}
		} catch (NumberFormatException e) {}
		try {
			// Total件数
			Element elem = doc.select(TAG_SHOWING_TOTAL).first();
			if (elem != null) {
				String str = elem.text();
				if (str != null) {
					res.totalNum = Integer.parseInt(str.trim());
				}
			}
		} catch (NumberFormatException e) {}


		// 一覧取得
		Elements elems = doc.select(TAG_TR);
		List<LoggerData> list = new ArrayList<LoggerData>();
		// With 6 tr elements, rows 2 to 4 are read; with 3 or fewer, none are.
		if (elems.size() > 2) {	// 最初の2つと最後の1つは飛ばす
			for (Element tr : elems.subList(2, elems.size() - 1)) {
				// 要素のtd色々を取得する
				Elements tds = tr.select(TAG_TD);
				Element[] tdary = tds.toArray(new Element[tds.size()]);

				// 要素数5つ以上のみ情報を取得
				if (tdary.length >= 5) {
					LoggerData row = new LoggerData();
					// 1番目の要素
					String childText = tdary[0].text().trim();
					// Any first cell other than "[DIR]" or "[FIL]" after trimming drops the row.
					if (TEXT_DIR.equals(childText)) {
						// ディレクトリ
						row.setFile(false);
					} else if (TEXT_FIL.equals(childText)) {
						// ファイル
						row.setFile(true);
					} else {
						// [DIR]か[FIL]じゃなければとばす
						continue;
					}
					// 2番目の要素
					row.setName(tdary[1].text().trim());
					// 3番目の要素
					row.setModified(tdary[2].text().trim());
					// 4番目の要素
					long len = 0;
					try {
						// A size that is not a whole number, such as "-", is recorded as 0.
						len = Long.parseLong(tdary[3].text().trim());
					} catch (NumberFormatException e) {
					}
					row.setSize(len);

					// 情報をリストに追加
					list.add(row);
				}
			}
		}
		// The list is set even when no row qualifies.
		res.setLoggerList(list);
	}

	private void setText(XmlPullParser parser, String name) {

		/** 解析対象要素(TAG_TD)&(TAG_A)以外は読み飛ばし **/
		if (TAG_TD.equals(name)) {

			// <td>タグ
			String value = parser.getText();
			if (  (TEXT_DIR.equals(value))		// [DIR]
				|| (TEXT_FIL.equals(value))) {	// [FIL]

				addList();

				// ファイル、フォルダ情報検出
				parsePos = 1;
				loggerData = new LoggerData();
				if (TEXT_DIR.equals(value)) {
					loggerData.setFile(false);
				} else {
					loggerData.setFile(true);
				}

			} else {

				if (parsePos == 1) {
					loggerData.setModified(value);	// 最終更新日
					parsePos = 2;
				} else if (parsePos == 2) {
					long fileSize = Long.parseLong(value);
					loggerData.setSize(fileSize);	// ファイルサイズ(byte)
				}
			}

		} else if (TAG_A.equals(name)) {

			// <a>タグ
			String value = parser.getText();
			if (parsePos != 0) {

				// ファイル名
				loggerData.setName(value);
				loggerData.setFullPath(path + "/" + value);	// フルパスを保存
			}
		}
	}

	private void addList() {
		// 情報をリストに追加
		if (loggerData != null) {
			logger.add(loggerData);
			loggerData = null;
			parsePos = 0;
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
			// Dropping the task makes a repeated call do nothing.
			task = null;
		}
	}

	public void setPath(String value) {
		this.path = value;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getGetType() {
		return getType;
	}

	public void setGetType(String getType) {
		this.getType = getType;
	}

	public void setPort(String port) {
		this.port = port;
	}

}
