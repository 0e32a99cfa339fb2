/*
 * Logging helpers that tag each message with the caller's simple class name, method and line
 * number, such as "Foo#bar:12"; d discards its message.
 */
package com.dalratix.jp.dataviewer.util;

import android.util.Log;

import java.util.regex.Pattern;

public class L {

	private static String getTag() {
		// Frame 4 is taken as the code that called e or i; reaching getTag through one more method
		// would shift this.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
		String strClass = ste.getClassName();
		String elements[] = Pattern.compile("[\\.]+").split(strClass);
		String tag = elements[elements.length - 1];

		tag += "#" + ste.getMethodName();

		tag += ":" + ste.getLineNumber();

		return tag;
	}
	
	static public void e(String msg) {
		Log.e(getTag(), msg);
	}
	
	static public void e(String str, Throwable e) {
		Log.e(getTag(), str, e);
	}
	
	// デバッグログは出力しない
	static public void d(String msg) {
	}
	
	static public void i(String msg) {
		Log.i(getTag(), msg);
	}
}
