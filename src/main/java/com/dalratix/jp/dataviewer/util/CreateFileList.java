/*
 * Builds the entries of a log-file browser from folders and CSRT/CTRK files. A first pass records
 * each entry's name, path and folder flag, plus a folder date or a file icon type. A second pass
 * opens each file and reads its first four bytes. INIT files are deleted and left out of the list.
 * HEAD files give their size, title, date, SSID and user from a JSON block, or from a binary
 * layout when that JSON does not parse. Other files fall back to their length and modification
 * time, and user names come from the application's user list by SSID.
 */
package com.dalratix.jp.dataviewer.util;

import android.app.Activity;
import android.util.Log;

import com.dalratix.jp.dataviewer.R;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.jni.JNISupport;
import com.dalratix.jp.dataviewer.model.FileListData;
import com.dalratix.jp.dataviewer.model.UserData;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateFileList {

	/**
	 * CSRT,CTRKファイルの有無を調査。
	 */
	public static List<FileListData> getListFolder(Activity activity, String path) {
		List<FileListData> fileList = new ArrayList<FileListData>();
		SdFileIo fileIo = new SdFileIo();
		String[] extGps = new String[]{"CSRT", "CTRK"};

		// When the listing is null, an empty list is returned at once rather than being handed to
		// getFile.
		File[] folderFile = fileIo.listFiles(path, extGps, SdFileIo.TYPE_FILE_OR_DIR, false);
		if(folderFile==null){
			return new ArrayList<FileListData>();
		}

		return getFile(activity, fileList, folderFile);
	}

	/**
	 * フォルダ及びファイルの取得
	 *
	 * @param activity
	 * @param path
	 * @return
	 */
	public static List<FileListData> getListFolderFile(Activity activity, String path) {
		List<FileListData> fileList = new ArrayList<FileListData>();
		SdFileIo fileIo = new SdFileIo();
		String[] extGps = new String[]{"CSRT", "CTRK"};
		File[] folderFile = fileIo.listFiles(path, extGps, SdFileIo.TYPE_FILE_OR_DIR, true);
		return getFile(activity, fileList, folderFile);
	}

	/**
	 * ファイルリスト取得
	 *
	 * @param activity
	 * @return
	 */
	public static List<FileListData> getList(Activity activity) {
		List<FileListData> fileList = new ArrayList<FileListData>();
		SdFileIo fileIo = new SdFileIo();
		String[] extGps = new String[]{"CSRT", "CTRK"};
		File[] folderFile = fileIo.listFiles(JNISupport.getDefaultDirectoryPath(), extGps, SdFileIo.TYPE_FILE, true);

		return getFile(activity, fileList, folderFile);
	}

	/**
	 * ファイルリスト取得
	 *
	 * @param activity
	 * @return
	 */
	public static List<FileListData> getList(Activity activity, String[] importPath) {
		List<FileListData> fileList = new ArrayList<FileListData>();
		SdFileIo fileIo = new SdFileIo();
		String[] extGps = new String[]{"CTRK"};
		// This overload lists several import folders at once and accepts only CTRK files.
		File[] folderFile = fileIo.listFiles(importPath, extGps, SdFileIo.TYPE_FILE, true);
		return getFile(activity, fileList, folderFile);
	}

	/**
	 * ファイルリストの情報の取得
	 *
	 * @param activity
	 * @param fileList
	 * @return
	 */
	public static List<FileListData> getFile(Activity activity, List<FileListData> fileList, File[] folderFile) {
		// ログファイルのフォーマット不正
		class LogDataFormatException extends Exception {
			private static final long serialVersionUID = 1L;

			public LogDataFormatException(String message) {
				super(message);
			}
		}

		// A folder that is missing or cannot be listed gives a null listing, and an empty list.
		if (folderFile == null) {
			return new ArrayList<FileListData>();
		}

		SimpleDateFormat dtFormat = new SimpleDateFormat(activity.getString(R.string.format_date), Locale.ENGLISH);
		for (int i = 0; i < folderFile.length; i++) {
			FileListData data = new FileListData();
			if(folderFile[i].isDirectory()){
				data.setFolder(folderFile[i].isDirectory());
				data.setFileName(folderFile[i].getName());
				data.setPath(folderFile[i].getPath());

				long longFolderDate = folderFile[i].lastModified();
				java.sql.Date edittingDate = new java.sql.Date(longFolderDate);
				String strFolderDate = "";
				try {
					strFolderDate = dtFormat.format(edittingDate);
				} catch (Exception e) {
					e.printStackTrace();
				}
				data.setFileStamp(strFolderDate);
			}
			else {
				int startcharInt = folderFile[i].getName().indexOf(".");
				// The extension is taken from the first dot onward, so "a.b.CSRT" gives "b.CSRT".
				// That does not equal CSRT, so such a file gets the CTRK icon.
				String extension = folderFile[i].getName().substring(startcharInt + 1);
				// フォルダかファイルか判定
				data.setFolder(folderFile[i].isDirectory());
				// ファイル名
				data.setFileName(folderFile[i].getName());
				// ファイルパス
				data.setPath(folderFile[i].getPath());
				// 拡張子でアイコンを設定する為
				if ("CSRT".equalsIgnoreCase(extension)) {
					data.setIconType("CSRT");
				} else {
					data.setIconType("CTRK");
				}
			}
			fileList.add(data);
		}

		List<UserData> userlist = ((AppApplication) activity.getApplication()).getUserData();

		List<FileListData> returnFileList = new ArrayList<FileListData>();
		String filePath;
		for (int k = 0; k < fileList.size(); k++) {
			// Folders are added to the result as they are, without opening anything.
			if (folderFile[k].isDirectory()) {
				returnFileList.add(fileList.get(k));
				continue;
			}
			// ファイルパスを取得
			filePath = fileList.get(k).getPath();
			BufferedInputStream bis = null;
			FileInputStream fis = null;
			// リストに登録するかどうか
			boolean isRegist = true;

			try {
				final File file = new File(filePath);
				// ファイル読み込み準備
				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis);

				// 先頭4byteでファイルの種類を判定
				byte[] idBt = new byte[4];
				// The four bytes are turned into text with the platform charset and compared with
				// the tags INIT and HEAD.
				bis.read(idBt);
				String idStr = changeString(idBt);
				if ("INIT".equals(idStr)) {
					// INITで始まるファイルは削除し、リストには登録しない
					Log.i("test", "削除:" + filePath);
					new SdFileIo().deleteFile(filePath);
					isRegist = false;
				} else if ("HEAD".equals(idStr)) {
					// 8byte読み飛ばす
					bis.read(new byte[8]);
					// ヘッダサイズ 8byte
					byte[] tLen = new byte[8];
					bis.read(tLen);
					// Reads the header size as an 8-byte big-endian value, since
					// DataInputStream.readLong is big-endian; this value is also stored as the
					// file's size.
					long tSize = changeLong(8, tLen);

					// The 20 bytes are the 4-byte tag, the 8 skipped bytes and this 8-byte size.
					// The header must fit in what remains, so a 100-byte file allows a header of
					// at most 80 bytes.
					if (tSize < 0 || tSize > file.length() - 20L) {
						throw new LogDataFormatException(String.format("Header size = %d", tSize));
					}

					// ヘッダサイズ分を読み飛ばす
					long skipped = bis.skip(tSize);
					// skip may stop short of the requested count, so it is repeated until the
					// whole header has been passed.
					while (skipped < tSize) {
						skipped += bis.skip(tSize - skipped);
					}
					// サイズ
					fileList.get(k).setFileVolume(tSize);

					// Everything after the header is the JSON block; with a 100-byte file and a
					// 30-byte header that leaves 50 bytes.
					long jsonLen = file.length() - (tSize + 20L);
					if (jsonLen > Integer.MAX_VALUE) {
						throw new LogDataFormatException(String.format("JSON length = %d", jsonLen));
					}
					int iJsonLen = (int) jsonLen;
					// The mark's read limit equals the JSON length, which is exactly what
					// jsonFileRead reads, so the reset below can still return to the start of the
					// block.
					bis.mark(iJsonLen);

					// Jsonファイル読み込み
					int iJsonRet = jsonFileRead(bis, iJsonLen, fileList.get(k),
							userlist);

					// Only code 1, meaning unparsable JSON, leads to the binary layout. Code 2, a
					// read error, leaves the entry with just its size, and code 0 means the JSON
					// already filled the entry.
					if (iJsonRet == 1) {
						// JSONとして読めない場合は、マークした位置まで戻してバイナリ形式で読む
						bis.reset();

						// SSID
						bis.read(tLen);
						Long tSSIDLength = changeLong(8, tLen);

						// Each length field in the binary layout is checked against the header
						// size before an array of that length is allocated; a value out of range
						// drops the file from the list.
						if (tSSIDLength < 0 || tSSIDLength > tSize) {
							throw new LogDataFormatException(String.format("SSID length = %d", tSSIDLength));
						}

						byte[] tSSID = new byte[tSSIDLength.intValue()];
						bis.read(tSSID);
						String ssid = changeString(tSSID);
						fileList.get(k).setSsid(ssid);
						for (int i = 0; i < userlist.size(); i++) {
							// The first user whose SSID matches gives the user name; a non-empty
							// user name read later in the block overrides it.
							if (userlist.get(i).getSsid().equals(ssid)) {
								fileList.get(k).setUserName(userlist.get(i).getName());
								break;
							}
						}

						// ログの名前
						byte[] tNameLen = new byte[8];
						bis.read(tNameLen);
						Long tNameLong = changeLong(8, tNameLen);

						if (tNameLong < 0 || tNameLong > tSize) {
							throw new LogDataFormatException(String.format("Name length = %d", tNameLong));
						}

						byte[] tFileName = new byte[tNameLong.intValue()];
						bis.read(tFileName);
						String fileName = changeString(tFileName);
						fileList.get(k).setFileName(fileName);
						// Date情報の取得
						byte[] tDateBt = new byte[19];
						// The date is a fixed 19-byte text field, followed by one byte that is
						// read and not used.
						bis.read(tDateBt);
						String date = changeString(tDateBt);
						fileList.get(k).setFileStamp(date);

						// 1byte読み飛ばす
						byte[] flg = new byte[1];
						bis.read(flg, 0, 1);

						// Temperature
						byte[] tTemp = new byte[8];
						bis.read(tTemp);
						Long tTemperature = changeLong(8, tTemp);

						if (tTemperature < 0 || tTemperature > tSize) {
							throw new LogDataFormatException(String.format("Temperature length = %d", tTemperature));
						}

						// The temperature and tire fields are read only to move the stream past
						// them; their contents are not stored.
						byte[] tTempBt = new byte[tTemperature.intValue()];
						bis.read(tTempBt);

						// Tire info
						byte[] tTireLen = new byte[8];
						bis.read(tTireLen);
						Long tTire = changeLong(8, tTireLen);
						if (tTire < 0 || tTire > tSize) {
							throw new LogDataFormatException(String.format("Tire length = %d", tTire));
						}

						byte[] tTireBt = new byte[tTire.intValue()];
						bis.read(tTireBt);

						// ユーザー名
						byte[] tUserLen = new byte[8];
						bis.read(tUserLen);
						Long tUserNameLen = changeLong(8, tUserLen);
						if (tUserNameLen < 0 || tUserNameLen > tSize) {
							throw new LogDataFormatException(String.format("UserName length = %d", tUserNameLen));
						}
						byte[] tUserNameBt = new byte[tUserNameLen.intValue()];
						bis.read(tUserNameBt);
						String userName = changeString(tUserNameBt);
						if (userName != null && !userName.isEmpty()) {
							fileList.get(k).setUserName(userName);
						}
					}
				} else {
					// 上記以外のファイルはファイル情報から登録する
					long fileLastModified = file.lastModified();
					Date filedate = new Date(fileLastModified);
					fileList.get(k).setFileVolume(file.length());
					fileList.get(k).setUserName(activity.getString(R.string.lbl_unknown));

					// TimeZoneのオフセット分を差し引いて時間補正
					long utcTime = filedate.getTime();
					TimeZone timeZone = TimeZone.getDefault();
					long offset = timeZone.getOffset(filedate.getTime());
					// Subtracting the default zone's offset makes the formatter print UTC wall
					// time. In a zone at UTC+9, a file changed at 12:00 local time is shown as
					// 03:00.
					utcTime = utcTime - offset;
					filedate = new Date(utcTime);

					String dateString = dtFormat.format(filedate);
					fileList.get(k).setFileStamp(dateString);
				}
			}catch (LogDataFormatException e) {
				Log.w(CreateFileList.class.getSimpleName(), "LogDataFormatException "+filePath+" ("+e.getMessage()+")");
				// A file whose header or lengths are out of range is logged and left out, whereas
				// an IOException still lists the file with whatever fields were set before it.
				isRegist = false;
			}catch (IOException e) {
				// 読み込みエラーの場合もリストに登録する
			}finally {
				// Both streams are closed here, with close errors ignored, so the file handle is
				// released on every path, including thrown format errors.
				try {
					if (bis != null) {
						bis.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e2) {
				}
			}

			if (isRegist) {
				returnFileList.add(fileList.get(k));
			}
		}
		return returnFileList;
	}

	/**
	 *
	 * JSON読み込み処理
	 *
	 * @param bis
	 *            BufferdInputStream
	 * @param iLen
	 *            JSON部分のBYTE数
	 * @param data
	 *            FileListData
	 *
	 * @param list
	 *            ユーザーデータ
	 * @return 不正コード 0なら正常終了
	 */
	private static int jsonFileRead(BufferedInputStream bis, long iLen,
			FileListData data, List<UserData> list) {

		// 読み取りようbyte配列
		String mBuffer = null;

		// 読み取るだけ読み取る
		int iL = (int) iLen;
		// The whole block is read with one read call and decoded with the platform charset before
		// parsing.
		try {
			byte[] buff = new byte[iL];
			bis.read(buff);

			mBuffer = changeString(buff);
			JSONObject jObject = new JSONObject(mBuffer);
			// A missing Attribute array or any malformed text throws JSONException and gives code
			// 1. Fields set by earlier elements stay on the entry even when a later element fails.
			JSONArray jArray = jObject.getJSONArray("Attribute");

			// JSONデータを読み込み解析を行う
			JSONObject jData;
			for (int i = 0; i < jArray.length(); i++) {
				jData = jArray.getJSONObject(i);
				boolean bRet = jsonObjectAnalyze(jData, data, list);
				if (!bRet) {
					// JSONデータエラー
					return 1;
				}
			}
			return 0;
		} catch (IOException e) {
			// 変換ミス
			e.printStackTrace();
			// Code 2 marks a read failure; the caller does not retry such a file as binary.
			return 2;
		} catch (JSONException e) {
			// JSON不具合
			e.printStackTrace();
			return 1;
		}
	}

	/**
	 *
	 * JSON解析処理.
	 *
	 * @param obj
	 *            JSONObject
	 * @param data
	 *            FileListData
	 * @return true 正常終了 false JSON形式不正
	 */
	private static boolean jsonObjectAnalyze(JSONObject obj, FileListData data, List<UserData> list) {
		try {
			// Both Key and Value must be present; if either is missing, the method returns false
			// and the caller treats the JSON as invalid.
			String key = obj.getString("Key");// getの項目はMetaDataに指定した内容と合わせること
			String value = obj.getString("Value");

			// キーとバリューで処理分け。
			if (key.equals("SSID")) {
				data.setSsid(value);
				String ssid = value;
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getSsid().equals(ssid)) {
						data.setUserName(list.get(i).getName());
						break;
					}
				}
			} else if (key.equals("Name")) {
				data.setFileName(value);
			} else if (key.equals("Date")) {
				data.setFileStamp(value);
			} else if (key.equals("User")) {
				if (value != null && !value.isEmpty()) {
					data.setUserName(value);
				}
			}
			// Keys other than SSID, Name, Date and User are ignored, and the element still counts
			// as valid.
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/* 指定したファイルの名称のみを返す ************************************* */
	/**
	 *
	 * @param activity
	 *            Activity
	 * @param mPath
	 *            ファイルパス
	 * @return ファイル名
	 */
	public static String getFileName(Activity activity, String mPath) {
		// Returns null when the recorded size is not positive, e.g. an empty file or a header size
		// of 0, or when the file is not listed at all, e.g. an INIT file or a broken header.
		List<FileListData> fileList = new ArrayList<FileListData>();
		// The single path is wrapped in a one-element array so that getFile applies the same rules
		// to it as to a folder listing.
		File[] folderFile = new File[]{new File(mPath)};
		fileList = getFile(activity, fileList, folderFile);
		return (!fileList.isEmpty() && fileList.get(0).getFileVolume()>0) ? fileList.get(0).getFileName() : null;
	}

	private static String changeString(byte[] byteStr) {
		// Uses the platform default charset, so non-ASCII names depend on the device setting.
		String changeStr = new String(byteStr);
		return changeStr;
	}

	private static Long changeLong(int maxLength, byte[] byteInt) {
		DataInputStream dtIn = new DataInputStream(new ByteArrayInputStream(byteInt));
		long longLength;
		try {
			// Reads the first eight bytes as a big-endian long; an array shorter than eight bytes
			// gives 0 instead of an error.
			longLength = dtIn.readLong();
		} catch (IOException e) {
			longLength = 0;
		}

		return longLength;
	}
}
