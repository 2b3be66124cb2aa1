/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex.
 */
package com.belrobex.financial_management.utils;

import java.security.MessageDigest;

public class Md5Util {

	/**
	 * UTF-8字节的MD5，32位小写十六进制
	 */
	public static String MD5Normal(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder(32);
			for (byte b : digest) {
				// b & 0xff maps the signed byte into 0..255, so -1 prints as ff, and %02x pads 10
				// to 0a; the result is always 32 characters.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
