/*
 * Keeps one process-wide instance holding the application Context and loads the native library as
 * soon as the class is loaded. init(Application) must run before the path helpers. Those helpers
 * call validate(), which throws IllegalStateException until an instance with a Context exists. On
 * every init, deleteSplittedFile removes the "Splitted File" left in the external cache directory.
 */
package com.dalratix.jp.dataviewer.jni;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class JNISupport {

    private static final String TAG = "JNISupport";

	static {
		// Runs once when the class is first loaded, so the library is bound before the constructor
		// can call the native Initialize().
		System.loadLibrary("SensorsRecordIF");
	}
	
	private static JNISupport inst;

	private Context application;

	private JNISupport(Context ctx) {
		this.application = ctx;
		
	    // The native call runs on each construction, and its int result is discarded.
	    this.Initialize();
	}
	
	/**
	 * 初期化します。<br>
	 * アプリケーション起動時に初めにコールされる場所で生成してください。
	 * 
	 * @param application
	 *            Context
	 */
	public static void init(Application application) {
		// inst must be assigned before deleteSplittedFile runs, because that path goes through
		// getTemporaryDirectoryPath and validate(). A later init call replaces the instance.
		JNISupport.inst = new JNISupport(application);
		
		deleteSplittedFile(); // 起動時に Splitted File　を 削除
	}
	
	/**
	 * 作業用ディレクトリを返します。
	 * 
	 * @return 作業用ディレクトリのフルパス(末尾に "/"は含まれていません)
	 */
	public static String getTemporaryDirectoryPath() {
		validate();

		File file = JNISupport.inst.application.getExternalCacheDir();
		// Returns an empty string when external cache storage is unavailable, and
		// deleteSplittedFile then builds "/Splitted File".
		if (file == null) return "";
		
		return file.getAbsolutePath();
	}
	public static String getDefaultDirectoryPath() {
		String path = "";
		// From API 29 the app-specific external files directory is used; older releases use the
		// Y-TRAC folder under shared external storage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			path = JNISupport.inst.application.getExternalFilesDir(null).getPath();
		} else {
			path = JNISupport.getDefaultDirectoryPathLegacy();
		}
		File file = new File(path);
		if (!file.exists()) {
			// mkdir creates only the last path component, and its result is not checked.
			file.mkdir();
		}
		return path;
    }

	public static String getDefaultDirectoryPathLegacy() {
		StringBuilder sb = new StringBuilder(Environment.getExternalStorageDirectory().getPath());
		// For example, a storage root "<root>" yields "<root>/Y-TRAC".
		return sb.append(String.format("%s%s", File.separator, "Y-TRAC")).toString();
	}

	// splitted file basename
	public static String getSplittedFileBaseName() {
		validate();

		return "Splitted File";
	}
	
	// delete splitted file
	public static void deleteSplittedFile() {
		StringBuilder fileName = new StringBuilder(getTemporaryDirectoryPath());
        // A separator is appended only when missing, so "<cache>" becomes "<cache>/Splitted File".
        if (!fileName.toString().endsWith("/")) {
            fileName.append("/");
        }
		fileName.append(getSplittedFileBaseName());
		
		File file = new File(fileName.toString());
		// Only a regular file is deleted; a directory with this name is left in place.
		if (file.exists() && file.isFile()) {
			if (file.delete()) {
				Log.d(TAG, "splitted file deleted.");
			}
		}
	}

	/**
	 * 渡されたオブジェクトのダンプを出力します。
	 */
	public static void dumpObject(Object object) {
		if (object != null) {				
			Log.d(TAG,"Dump. ["+object.toString()+"]");
		} else {
			Log.d(TAG,"Cannot Dump! received Empty Object.");
		}
	}

	private static void validate() {
		
		if (JNISupport.inst == null || JNISupport.inst.application == null) {
			throw new IllegalStateException("did'nt initialize! You must call init(Application).");
		}
	}

	private native int Initialize();
}
