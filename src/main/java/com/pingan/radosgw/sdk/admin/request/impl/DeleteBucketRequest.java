/*
 * Describes a bucket deletion as a DELETE on "/" plus the bucket name, with no query parameters.
 */
package com.pingan.radosgw.sdk.admin.request.impl;

import com.pingan.radosgw.sdk.admin.request.RGWAdminRequest;
import com.pingan.radosgw.sdk.common.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

public class DeleteBucketRequest extends RGWAdminRequest {

	private String bucket;

	public DeleteBucketRequest(String bucket) {
		this.bucket = bucket;
	}
	
	@Override
	public String getHttpMethod() {
		return HttpMethod.DELETE.toString();
	}

	@Override
	public String getResourcePath() {
		// The name is appended as is, without escaping; "photos" gives "/photos".
		return "/" + bucket;
	}

	@Override
	public Map<String, String> getParameters() {
		return new HashMap<String, String>();
	}
}
