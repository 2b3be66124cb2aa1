/*
 * Encrypts and decrypts short strings with an RSA key pair stored as two files in the app's
 * internal files directory. The first use in a process loads the pair from those files, or
 * generates and saves a new pair when they are absent, then keeps it in memory. Ciphertext travels
 * as single-line Base64 text. Both directions catch every exception and return an empty string
 * instead.
 */
package com.belrobex.financial_management.utils;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 本地保存数据的RSA加解密。密钥对首次使用时生成，保存在应用私有目录
 */
public class RSAmethod {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final String PUBLIC_FILE = "rsa_public.key";
	private static final String PRIVATE_FILE = "rsa_private.key";

	/**
	 * Cached for the life of the process after the first load. It is only assigned inside the
	 * synchronized getKeyPair.
	 */
	private static KeyPair keyPair;

	/**
	 * 加密，返回Base64字符串
	 */
	public static String rsaEncrypt(Context context, String text) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKeyPair(context).getPublic());
			// With PKCS#1 padding and the 1024-bit keys made here, the plaintext can be at most
			// 128 - 11 = 117 UTF-8 bytes. Longer text throws inside doFinal, and the method then
			// returns an empty string.
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 解密Base64字符串；空串或无法解密时返回""
	 */
	public static String rsaDecrypt(Context context, String text) {
		// Returns early so that null or empty input never reaches the Base64 decoder or the
		// cipher.
		if (text == null || "".equals(text)) {
			return "";
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKeyPair(context).getPrivate());
			return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			// Failures are only logged through Y, so a wrong key and a corrupt value both come
			// back as an empty string.
			Y.y("rsaDecrypt:" + e.getMessage());
			return "";
		}
	}

	private static synchronized KeyPair getKeyPair(Context context) throws Exception {
		if (keyPair == null) {
			File publicFile = new File(context.getFilesDir(), PUBLIC_FILE);
			File privateFile = new File(context.getFilesDir(), PRIVATE_FILE);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			// Both files must exist. If either is missing, a new pair is generated and both files
			// are overwritten, after which text encrypted with the old pair cannot be decrypted.
			if (publicFile.exists() && privateFile.exists()) {
				keyPair = new KeyPair(factory.generatePublic(new X509EncodedKeySpec(read(publicFile))),
						factory.generatePrivate(new PKCS8EncodedKeySpec(read(privateFile))));
			} else {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(1024);
				keyPair = generator.generateKeyPair();
				// getEncoded gives X.509 for the public key and PKCS#8 for the private key, which
				// are the same specs used when reading them back.
				write(publicFile, keyPair.getPublic().getEncoded());
				write(privateFile, keyPair.getPrivate().getEncoded());
			}
		}
		return keyPair;
	}

	private static byte[] read(File file) throws Exception {
		// Sizes the buffer to the whole file.
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int offset = 0;
			while (offset < data.length) {
				// A single read may return fewer bytes than requested, so the loop keeps reading
				// until the buffer is full.
				offset += in.read(data, offset, data.length - offset);
			}
		} finally {
			in.close();
		}
		return data;
	}

	private static void write(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
