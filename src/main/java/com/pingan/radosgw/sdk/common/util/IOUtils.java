/*
 * Reads a whole stream into a UTF-8 string, and closes a request stream while ignoring null and
 * any IOException.
 */
package com.pingan.radosgw.sdk.common.util;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

	public static String getStringFromInputStream(InputStream is) throws IOException {
		// Leaves the stream open; the caller must close it.
		return org.apache.commons.io.IOUtils.toString(is, "UTF-8");
	}

	public static void closeRequestInputStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				// at least we tried
			}
		}
	}
}
