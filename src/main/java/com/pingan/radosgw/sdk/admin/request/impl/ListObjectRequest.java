/*
 * Describes one page of an object listing: a GET on the bucket path, optionally starting after a
 * marker and capped by a maximum count.
 */
package com.pingan.radosgw.sdk.admin.request.impl;

import com.pingan.radosgw.sdk.admin.request.RGWAdminRequest;
import com.pingan.radosgw.sdk.common.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

public class ListObjectRequest extends RGWAdminRequest{

	private String bucket;
	private String marker;
	/**
	 * Kept as a string and sent verbatim as max-keys, e.g. "100".
	 */
	private String max;
	
	public ListObjectRequest(String bucket,String marker,String max) {
		this.bucket = bucket;
		this.marker =marker;
		this.max = max;
	}
	
	@Override
	public String getHttpMethod() {
		return HttpMethod.GET.toString();
	}

	@Override
	public String getResourcePath() {
		return "/" + bucket;
	}

	@Override
	public Map<String, String> getParameters() {
	
		Map<String, String> map = new HashMap<String, String>();
		
		// A null marker or max leaves that parameter out, so the listing starts at the beginning
		// and uses the server's default page size.
		if (null!=marker) {
			map.put("marker", marker);
		}
		if (null!=max) {
			map.put("max-keys", max);
		}
		return map;
	}

}
