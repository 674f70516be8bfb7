/*
 * Stores object headers as strings in one map, keyed by header names such as Content-Type and
 * Content-Length, with typed accessors for a few of them. User metadata sits in a second map that
 * nothing in this class writes.
 */
package bralalix.com.amazonaws.services.s3.model;

import java.util.HashMap;
import java.util.Map;

public class ObjectMetadata {
	private Map<String, String> metadata = new HashMap<String, String>();

	private Map<String, String> userMetadata = new HashMap<String, String>();

	public Map<String, String> getMetadata() {
		return metadata;
	}

	public Map<String, String> getUserMetadata() {
		return userMetadata;
	}

	public void addMetaData(String key, String value) {
		// Null keys or values are dropped, so setContentType(null) leaves any earlier value in
		// place.
		if (key != null && value != null) {
			metadata.put(key, value);
		}
	}

	public void setContentType(String contentType) {
		addMetaData("Content-Type", contentType);
	}

	public String getContentType() {
		return metadata.get("Content-Type");
	}

	public void setContentLength(long contentLength) {
		metadata.put("Content-Length", String.valueOf(contentLength));
	}

	public long getContentLength() {
		String value = metadata.get("Content-Length");
		// An absent entry means 0; setContentLength(42) stores "42", and this trims and parses it
		// back to 42.
		return value == null ? 0 : Long.parseLong(value.trim());
	}

	public void setUserAgent(String userAgent) {
		addMetaData("User-Agent", userAgent);
	}

	public String getUserAgent() {
		return metadata.get("User-Agent");
	}

	public String getETag() {
		return metadata.get("ETag");
	}
}
