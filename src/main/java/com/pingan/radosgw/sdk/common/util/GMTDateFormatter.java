/*
 * Formats a Date as a GMT timestamp with English day and month names and a 24-hour clock.
 */
package com.pingan.radosgw.sdk.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GMTDateFormatter {

	public static String formatGMT(Date date) {
		// A new SimpleDateFormat on each call, so no instance is shared between threads; the class
		// isn't thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}
}
