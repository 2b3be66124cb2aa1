/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, either as raw bytes or as
 * Base64 text through Base64_DES. The cipher, the IV and the singleton live in static fields
 * shared by every instance. Each call first fits the key to 8 characters with getKey, then
 * reinitialises the shared cipher before using it.
 */
package com.belrobex.financial_management.security;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DES {

	/**
	 * The same IV is used on every call, so a given plaintext and key always give the same
	 * ciphertext.
	 */
	private static byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private static Cipher cipher = null;
	private static IvParameterSpec zeroIv = null;
	private static DES des = null;

	/**
	 * Lazily creates one shared instance. Calling the public constructor directly also overwrites
	 * the static cipher and IV.
	 */
	public synchronized static DES getInstance() {
		if (des == null) {
			des = new DES();
		}
		return des;
	}

	/**
	 * If the algorithm is not available, the error is only printed and cipher stays null, so the
	 * first encrypt or decrypt call throws NullPointerException.
	 */
	public DES() {
		zeroIv = new IvParameterSpec(iv);
		try {
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加密
	 */
	public byte[] encryptDES(String encryptString, String encryptKey) throws Exception {
		// 密钥截取或补齐为8位
		String key = getKey(encryptKey);
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "DES");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, zeroIv);
		byte[] encryptedData = cipher.doFinal(encryptString.getBytes("UTF-8"));
		System.out.println("did encrypted Data  =" + parseByte2HexStr(encryptedData));
		return encryptedData;
	}

	/**
	 * A null array gives an empty string.
	 */
	private String parseByte2HexStr(byte buf[]) {
		if (buf != null) {
			int len = buf.length;
			StringBuilder builder = new StringBuilder(
					len * 2);
			for (int i = 0; i < buf.length; i++) {
				appendHex(builder, buf[i]);
			}
			return builder.toString();
		} else {
			return "";
		}
	}

	private static final String HEX = "0123456789ABCDEF";

	private void appendHex(StringBuilder sb, byte b) {
		// The mask keeps sign extension out of the high nibble: byte -1 (0xFF) shifts to -1, masks
		// to 15, and gives "FF".
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

	/**
	 * 加密并返回Base64字符串
	 */
	public String encryptDESwithBase64(String encryptString, String encryptKey) throws Exception {
		return Base64_DES.encode(encryptDES(encryptString, encryptKey));
	}

	/**
	 * 解密
	 */
	public String decryptDES(byte[] encryptedData, String decryptKey) throws Exception {
		System.out.println("will decrypted Data =" + parseByte2HexStr(encryptedData));
		String key = getKey(decryptKey);
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "DES");

		cipher.init(Cipher.DECRYPT_MODE, keySpec, zeroIv);
		byte[] decryptedData = cipher.doFinal(encryptedData);

		String decrypted_with_UTF_8 = new String(decryptedData, "UTF-8");
		return decrypted_with_UTF_8;
	}

	private static String getKey(String key) {
		// Longer keys are cut down to 8 characters, and shorter ones are padded from HEX. For
		// example, "abcdefghij" becomes "abcdefgh", and "abc" becomes "abc" + "0123456789ABCDEF"
		// cut to "abc01234".
		return (key.length() >= 8) ? key.substring(0, 8) : (key + HEX).substring(0, 8);
	}

	/**
	 * 解密Base64字符串，返回String
	 */
	public String decryptDESwithBase64(String encryptedData, String decryptKey) throws Exception {
		byte[] byteMi = Base64_DES.decode(encryptedData);
		return decryptDES(byteMi, decryptKey);
	}
}
