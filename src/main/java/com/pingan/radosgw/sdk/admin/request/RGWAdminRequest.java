/*
 * Base for admin requests. Each instance owns a mutable header map, sends no body because
 * getInputStream returns null, and reports the fixed admin entry through getAdminConfigured.
 */
package com.pingan.radosgw.sdk.admin.request;

import com.pingan.radosgw.sdk.common.request.RGWRequest;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class RGWAdminRequest extends RGWRequest {
	// RGW 默认的 admin 入口
	private static final String ADMIN_ENTRY = "admin";

	private Map<String, String> headers = new HashMap<String, String>();

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public InputStream getInputStream() {
		return null;
	}

	public String getAdminConfigured() {
		return ADMIN_ENTRY;
	}
}
