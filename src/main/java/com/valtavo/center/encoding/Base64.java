package com.valtavo.center.encoding;

import java.nio.charset.Charset;

public class Base64 {

	/** The panel sends its message as Base64 of UTF-8 text. */
	public static String deCode(String encoded) {
		// DEFAULT accepts line breaks in the input. Invalid Base64 throws
		// IllegalArgumentException.
		byte[] bytes = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
		return new String(bytes, Charset.forName("UTF-8"));
	}
}
