/*
 * Provides byte helpers: encryptString passes a string's platform-default-charset bytes to the
 * native encryptAES and returns its result. sha256Hex and toHex render bytes as lowercase
 * two-digit hex.
 */
package com.raldavo.serformance.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtil {
	public native byte[] encryptAES(byte[] raw, int size);

	public static byte[] encryptString(String str) {
		CryptUtil cr = new CryptUtil();
		byte[] raw = str.getBytes();
		byte[] buf = cr.encryptAES(raw, raw.length);
		return buf != null ? buf : null;
	}

	/**
	 * Feeds the arrays into one digest in argument order, so the result is the hash of their
	 * concatenation. Returns null only if the runtime lacks SHA-256.
	 */
	public static String sha256Hex(byte[]... byteArrays) {
		StringBuilder hexString = null;
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException exc) {
			return null;
		}
		for (int i = 0; i < byteArrays.length; i++)
			digest.update(byteArrays[i]);
		byte [] rawBytes = digest.digest();
		hexString = new StringBuilder();
		for (int i = 0; i < rawBytes.length; i++)
			hexString.append(String.format("%02x", 0xFF & rawBytes[i]));
		return hexString.toString();
	}

	/**
	 * A null array yields an empty string, not null.
	 */
	public static String toHex(byte[] raw){
		StringBuilder hexString = new StringBuilder();
		if(raw != null)
			for(byte chunk:raw)
				hexString.append(String.format("%02x", 0xFF & chunk));
		return hexString.toString();
	}
}
