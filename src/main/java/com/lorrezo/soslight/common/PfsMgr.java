/*
 * Static helpers read and write int and boolean values in the default shared preferences of the
 * given context. Each call fetches the preferences again, and each put commits before returning,
 * so the next read sees the new value.
 */
package com.lorrezo.soslight.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values kept in the app's shared preferences, so they last from one launch to the next.
 */
public class PfsMgr {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	/**
	 * commit() writes synchronously on the calling thread, and its success flag is dropped.
	 */
	public static void put(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void put(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}
}
