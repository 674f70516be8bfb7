/*
 * Describes a bucket-statistics query: a GET to the "bucket" path under the admin prefix that asks
 * for JSON with stats for the named bucket.
 */
package com.pingan.radosgw.sdk.admin.request.impl;

import com.pingan.radosgw.sdk.admin.request.RGWAdminRequest;
import com.pingan.radosgw.sdk.common.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

public class GetBucketInfoRequest extends RGWAdminRequest {
	
	private String bucket;

	public GetBucketInfoRequest(String bucket) {
		this.bucket = bucket;
	}

	public String getBucket() {
		return bucket;
	}

	@Override
	public Map<String, String> getParameters() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("format", "json");
		// stats=true asks for the usage section that BucketInfoResponseHandler sums into a byte
		// total and an object count.
		map.put("stats", "true");
		map.put("bucket", bucket);
		return map;
	}

	@Override
	public String getHttpMethod() {
		return HttpMethod.GET.toString();
	}

	@Override
	public String getResourcePath() {
		return String.format("/%s/%s", getAdminConfigured(), "bucket");
	}
}
