/*
 * Converts bytes to and from standard Base64 text with android.util.Base64, and encoding always
 * gives a single line.
 */
package com.belrobex.financial_management.security;

import android.util.Base64;

/**
 * 标准Base64，不换行
 */
public class Base64_DES {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
