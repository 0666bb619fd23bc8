package com.ixvonix.slices.cloud.aws.tvmclient;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens a token reply: Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding cipher text,
 * keyed with the bytes of the device's key (32 characters: AES-256).
 */
public class AESEncryption {

	public static String unwrap(String data, String key) throws Exception {
		byte[] bytes = Base64.decode(data, Base64.DEFAULT);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(bytes, 0, 16));
		return new String(cipher.doFinal(bytes, 16, bytes.length - 16), "UTF-8");
	}
}
