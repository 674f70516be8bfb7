/*
 * Admin request that deletes one object, given as bucket and key, through an HTTP DELETE with no
 * query parameters.
 */
package com.pingan.radosgw.sdk.admin.request.impl;

import com.pingan.radosgw.sdk.admin.request.RGWAdminRequest;
import com.pingan.radosgw.sdk.common.http.HttpMethod;
import com.pingan.radosgw.sdk.util.SdkHttpUtils;

import java.util.HashMap;
import java.util.Map;

public class DeleteObjectRequest extends RGWAdminRequest {

	private String bucket;
	private String key;

	public DeleteObjectRequest(String bucket, String key) {
		this.bucket = bucket;
		this.key = key;
	}

	@Override
	public String getHttpMethod() {
		return HttpMethod.DELETE.toString();
	}

	@Override
	public String getResourcePath() {
		// Only the key goes through SdkHttpUtils.urlEncode; the bucket is inserted as given.
		return "/" + bucket + "/" + SdkHttpUtils.urlEncode(key, false);
	}

	@Override
	public Map<String, String> getParameters() {
		// A new empty map on every call, so entries put into it are not kept.
		return new HashMap<String, String>();
	}
}
