/*
 * Downloads one URL into a local file on a minimum-priority background thread and reports retries,
 * progress and the final result to an HttpListener by posting Runnables to the given Handler.
 * start() builds the thread; stop() and cancel() only set volatile flags that the thread checks
 * between reads and after a failed attempt. Each attempt truncates the file and writes a 20-byte
 * header (the 4 bytes of INIT_INIT, a long 0 and the Content-Length) before the body. After an
 * IOException it tries again 3 seconds later.
 */
package com.dalratix.jp.dataviewer.http;

import android.content.Context;
import android.os.Handler;

import com.dalratix.jp.dataviewer.httpbase.HttpListener;
import com.dalratix.jp.dataviewer.httpbase.HttpTask;
import com.dalratix.jp.dataviewer.util.CCUConnection;
import com.dalratix.jp.dataviewer.util.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

	/**
	 * The bound is Integer.MAX_VALUE, so in practice the retry loop ends only on success, an error
	 * status, cancel() or stop().
	 */
	private static final int DOWNLOAD_RETRY_COUNT_MAX = Integer.MAX_VALUE;

	private static final String MODE = "rw";
	public static final String INIT_INIT = "INIT";

	private String			url;
	private	String			fileName;
	private	Context			context;
	private	Handler			handler;
	private	HttpListener	listener;
	private	volatile boolean	stopFlag;
	private	volatile boolean	cancelFlag;
	private	Thread			thread;


	public FileDownloader(Context context, String url, String fileName, Handler handler,
	                      HttpListener listener) {
		this.context = context;
		this.url = url;
		this.fileName = fileName;
		this.handler = handler;
		this.listener = listener;
	}


	public void start() {

		stopFlag = false;
		cancelFlag = false;

		thread	= new Thread("DL_Thread[" + fileName + "]") {

			// These are fields of the thread, not locals, because the posted Runnables read them
			// and anonymous classes can capture only final locals; the retry callback reads
			// retryCnt whenever it runs on the handler's thread.
			LoggerGetResponse	res	= null;
			int	retryCnt = 0;

			@Override
			public void run() {

				for (retryCnt = 0 ; retryCnt < DOWNLOAD_RETRY_COUNT_MAX ; retryCnt++) {

					res = new LoggerGetResponse();
					boolean rtn = downloadFile(res);
					if (rtn) {
						break;
					} else {
						// This is reached only when downloadFile failed with an IOException. A
						// cancel during reading, or an error status, returns true and is reported at
						// a setResponseRtnCode call in downloadFile.
						if (cancelFlag) {
							// キャンセルの場合は600を返す
							res.setResponseRtnCode(600);
							res.setResponseMsg("");
							res.setResponseErrMsg(null);
							break;
						}
						if (stopFlag) {
							break;
						}
					}

					// Reached only after a failed attempt that was neither cancelled nor stopped;
					// the first retry reports 0.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onHttpRetry(retryCnt);
							}
						}
					});

					try {
						// The wait ignores the flags, so a stop() or cancel() during it still lets
						// the next attempt connect and truncate the file before the read loop sees
						// the flag.
						sleep(3000L);
					} catch (InterruptedException e) {
					}
				}

				// A stopped download posts no completion; a cancelled one posts its 600 result.
				if ((listener != null) && (! stopFlag)) {

					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onHttpCompletion(res);
						}
					});
				}

				thread = null;
			}

			private boolean downloadFile(LoggerGetResponse res) {
				InputStream is = null;
				RandomAccessFile out = null;
				HttpURLConnection conn = null;
				boolean rc = true;

				// ディレクトリ作成
				File dir = new File(fileName).getParentFile();
				// Creates the parent directory; if a plain file sits at that path, it is deleted
				// and replaced by a directory.
				if (! dir.exists()) {
					dir.mkdirs();
				} else {
					// ファイルがあれば削除
					if (dir.isFile()) {
						dir.delete();
						dir.mkdirs();
					}
				}

				try {
					URL u = new URL(url);
					conn = (HttpURLConnection) openConnection(u);

					// This is -1 when the server sends no length, and that value is then stored in
					// the header.
					long fileSize = conn.getContentLength();
					int responseCode = conn.getResponseCode();
					// An error status such as 404 is reported with its status text and not retried.
					if (responseCode < 200 || responseCode > 299) {
						res.setResponseRtnCode(responseCode);
						res.setResponseMsg("");
						res.setResponseErrMsg(conn.getResponseMessage());
						return rc;
					}
					is = conn.getInputStream();

					out = new RandomAccessFile(fileName, MODE);
					// "rw" keeps an existing file's bytes, so a longer earlier file is cut first.
					out.setLength(0);
					// 4バイトの初期データ
					out.write(INIT_INIT.getBytes(), 0, 4);
					out.writeLong(0);	// 現在のファイルサイズ
					out.writeLong(fileSize);	// ダウンロードファイルのファイルサイズ

					byte buff[] = new byte[1024];
					int	len;
					long	readSize = 0;
					int	percent = -1;
					// A flag seen after a read drops that chunk unwritten.
					while ((len = is.read(buff)) != -1) {
						if ((cancelFlag) || (stopFlag)) {
							break;
						}
						out.write(buff, 0, len);
						readSize += len;

						if ((listener != null) && (! cancelFlag) && (! stopFlag)) {
							// Progress is posted only when the whole percent changes; with
							// fileSize 2048 and reads of 1024 bytes, p goes 50 then 100, giving
							// two posts.
							int p = (int)(((double)readSize / (double)fileSize) * 100);
							if (percent != p) {
								final long	fSize = fileSize;
								final long	fLoaded = readSize;
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onHttpProgress(fSize, fLoaded);
									}
								});
							}
							percent = p;
						}
					}

					// A stop during reading keeps the 2xx code here, but run() then posts nothing.
					res.setResponseRtnCode(cancelFlag ? 600 : responseCode);
					res.setResponseMsg("");
					res.setResponseErrMsg(null);

				} catch (IOException e) {
					res.setResponseRtnCode(HttpTask.OTHER_ERR);
					res.setResponseMsg(null);
					res.setResponseErrMsg(Utility.getStrIOErrorCode(context, e));
					// false makes run() try again unless cancel() or stop() has been called.
					rc = false;
				} finally {
					// The streams and the connection are released after every attempt, so each
					// retry reopens both.
					if (is != null) {
						try {
							is.close();
						} catch(IOException e) {
							e.printStackTrace();
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch(IOException e) {
							e.printStackTrace();
						}
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
				return rc;
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);

		thread.start();
	}

	public void stop() {
		stopFlag = true;
	}

	/**
	 * Like stop(), but a completion with code 600 is posted when this ends the read loop or
	 * follows a failed attempt.
	 */
	public void cancel() {
		cancelFlag = true;
	}

	/**
	 * Tries CCUConnection first and falls back to URL.openConnection() when it returns null; the
	 * caller casts the result to HttpURLConnection.
	 */
	private URLConnection openConnection(URL url) throws IOException {

		CCUConnection		ccuConn = new CCUConnection(context, 10000, 10000);
		URLConnection conn = ccuConn.openConnection(url);
		if (conn == null) {
			conn = url.openConnection();
		}
		return conn;
	}

}
