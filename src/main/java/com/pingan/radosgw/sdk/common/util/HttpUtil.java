/*
 * Turns a request's parameters into a UTF-8 form-encoded query string.
 */
package com.pingan.radosgw.sdk.common.util;

import com.pingan.radosgw.sdk.common.request.RGWRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bralalix.org.apache.http.NameValuePair;
import bralalix.org.apache.http.client.utils.URLEncodedUtils;
import bralalix.org.apache.http.message.BasicNameValuePair;

public class HttpUtil {

	public static String encodeParameters(RGWRequest request) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : request.getParameters().entrySet()) {
			// Null values are skipped: {uploadId=abc, partNumber=null} yields "uploadId=abc".
			if (entry.getValue() != null) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		if (pairs.isEmpty()) {
			// Returns null when no pair is left, which includes an empty map.
			return null;
		}
		return URLEncodedUtils.format(pairs, "UTF-8");
	}
}
