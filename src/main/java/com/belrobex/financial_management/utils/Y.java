/*
 * Logging wrapper. Every call goes through i(tag, msg), which writes an info-level log only while
 * Configs.allowLog is true; the one-argument forms use the tag "Y".
 */
package com.belrobex.financial_management.utils;

import android.util.Log;

import com.belrobex.financial_management.config.Configs;

/**
 * 日志，仅在Configs.allowLog为true时输出
 */
public class Y {

	private static final String TAG = "Y";

	public static void y(String msg) {
		i(TAG, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (Configs.allowLog) {
			Log.i(tag, msg);
		}
	}
}
