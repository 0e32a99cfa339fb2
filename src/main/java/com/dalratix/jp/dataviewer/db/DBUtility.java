/*
 * Shared helpers for the db adapters: one turns epoch milliseconds into the timestamp text the
 * tables store and compare, and the other two read and write a per-key schema version number in
 * the app-private "dbinfo" preferences.
 */
package com.dalratix.jp.dataviewer.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DBUtility {
	private static final String PREFERENCE_NAME_DBINFO = "dbinfo";

	static String getCurrentTimeStampStr() {
		return getTimeStampStr(System.currentTimeMillis());
	}

	static String getTimeStampStr(long timeStamp) {
		Date date = new Date(timeStamp);
		// Every field is zero-padded to a fixed width, so for four-digit years two of these
		// strings compare as text in the same order as their times; Locale.US keeps the digits
		// ASCII.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM:dd HH:mm:ss.SSS", Locale.US);
		return sdf.format(date);
	}

	static void UpdateLastUsedDBVersion(Context context, String preferenceItemName, int version) {
		SharedPreferences.Editor prefsEditor = context.getSharedPreferences(PREFERENCE_NAME_DBINFO, Context.MODE_PRIVATE).edit();
		prefsEditor.putInt(preferenceItemName, version);
		prefsEditor.apply();
	}

	static int GetLastUsedDBVersion(Context context, String preferenceItemName) {
		// Returns 1 when nothing has been stored under this key yet.
		return  context.getSharedPreferences(PREFERENCE_NAME_DBINFO, Context.MODE_PRIVATE).getInt(preferenceItemName, 1);
	}
}
