/*
 * Hashes text with MD5 into lower-case hex.
 */
package com.valtavo.center.encoding;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Encrypt {

	/** The MD5 of the text's UTF-8 bytes, as lower-case hex. */
	public static String convertStringToMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder();
			// Each byte is masked to 0..255 and written as two digits, so -1 becomes ff and the
			// 16-byte digest gives 32 characters.
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
