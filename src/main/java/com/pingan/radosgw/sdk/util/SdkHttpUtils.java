/*
 * Percent-encodes URL parts by post-processing URLEncoder's form encoding into RFC 3986 style; a
 * null value gives an empty string.
 */
package com.pingan.radosgw.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SdkHttpUtils {

	/**
	 * RFC 3986 编码, path 为 true 时保留 '/'
	 */
	public static String urlEncode(String value, boolean path) {
		if (value == null) {
			return "";
		}
		try {
			// Form encoding turns a space into +, leaves * raw and encodes ~, so "a b*~" becomes
			// "a+b*%7E" and then "a%20b%2A~"; with path true, "a/b" goes to "a%2Fb" and back to
			// "a/b".
			String encoded = URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
			return path ? encoded.replace("%2F", "/") : encoded;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
