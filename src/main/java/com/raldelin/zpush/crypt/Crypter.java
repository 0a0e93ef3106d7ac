package com.raldelin.zpush.crypt;

import android.content.Context;
import android.util.Base64;

import com.raldelin.zpush.Util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts messages between phones: AES-GCM under a key made from the recipient's device id. The
 * text is Base64 of a random 12-byte IV followed by the cipher text and its tag.
 */
public class Crypter {

	private static final int IV_LENGTH = 12;

	private static Cipher cipher(int mode, String deviceId, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	/**
	 * Returns text that only the phone with this device id can read.
	 */
	public static String encryptMessage(String text, String deviceId) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, deviceId, iv).doFinal(text.getBytes("UTF-8"));
		byte[] out = new byte[IV_LENGTH + sealed.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * Reads a message with this phone's own device id; null when it was not meant for this phone
	 * or is not such a message.
	 */
	public static String decryptMessage(Context context, String text) {
		try {
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, Util.getDeviceId(context), Arrays.copyOf(in, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
