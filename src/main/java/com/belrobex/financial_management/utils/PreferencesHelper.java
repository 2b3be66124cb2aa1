/*
 * Reads and writes typed values in one private SharedPreferences file. Each getter returns a fixed
 * default when the key is missing: an empty string, false or 0. Callers therefore cannot tell a
 * stored default apart from a key that was never written.
 */
package com.belrobex.financial_management.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrobex.financial_management.application.ShareApplication;

/**
 * 应用唯一的SharedPreferences文件的读写
 */
public class PreferencesHelper {

	private static final String NAME = "financial_management";

	private static SharedPreferences getPreferences() {
		// Looks the file up on every call through the application context. Android keeps one
		// instance per name, so repeated lookups return the same object.
		return ShareApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key) {
		return getPreferences().getString(key, "");
	}

	public static void putString(String key, String value) {
		// commit writes to disk synchronously and blocks the calling thread, so the value is saved
		// by the time the call returns.
		getPreferences().edit().putString(key, value).commit();
	}

	public static boolean getBoolean(String key) {
		return getPreferences().getBoolean(key, false);
	}

	public static void putBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public static long getLong(String key) {
		return getPreferences().getLong(key, 0);
	}

	public static void putLong(String key, long value) {
		getPreferences().edit().putLong(key, value).commit();
	}

	public static int getInt(String key) {
		return getPreferences().getInt(key, 0);
	}

	public static void putInt(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}
}
