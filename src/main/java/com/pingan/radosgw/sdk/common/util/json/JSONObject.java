/*
 * Wraps an org.json object. get, getJSONObject and getJSONArray use org.json's opt lookups and
 * give null for a missing key. getString and getLong use its strict getters, which throw
 * JSONException when the key is missing or the value can't be converted.
 */
package com.pingan.radosgw.sdk.common.util.json;

import java.util.Set;

/**
 * org.json 的简单封装, 取不到的键返回 null
 */
public class JSONObject {
	private final org.json.JSONObject json;

	public JSONObject(String source) {
		// Malformed text makes this throw JSONException.
		this(new org.json.JSONObject(source));
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	public Object get(String key) {
		return json.opt(key);
	}

	public String getString(String key) {
		return json.getString(key);
	}

	public long getLong(String key) {
		return json.getLong(key);
	}

	public JSONObject getJSONObject(String key) {
		org.json.JSONObject value = json.optJSONObject(key);
		return value == null ? null : new JSONObject(value);
	}

	public JSONArray getJSONArray(String key) {
		org.json.JSONArray value = json.optJSONArray(key);
		return value == null ? null : new JSONArray(value);
	}

	public Set<String> keySet() {
		return json.keySet();
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
