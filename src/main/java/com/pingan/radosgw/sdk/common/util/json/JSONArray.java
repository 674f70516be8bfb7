/*
 * Wraps an org.json array so its elements come back as this package's JSONObject; the constructor
 * is package-private.
 */
package com.pingan.radosgw.sdk.common.util.json;

public class JSONArray {
	private final org.json.JSONArray json;

	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	public int length() {
		return json.length();
	}

	public JSONObject getJSONObject(int index) {
		return new JSONObject(json.getJSONObject(index));
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
