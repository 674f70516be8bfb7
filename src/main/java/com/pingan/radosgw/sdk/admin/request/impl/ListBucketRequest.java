/*
 * Describes listing the caller's buckets as a GET on the root path with no parameters; the XML
 * reply is the kind BucketInfoListResponseHandler parses.
 */
package com.pingan.radosgw.sdk.admin.request.impl;

import com.pingan.radosgw.sdk.admin.request.RGWAdminRequest;
import com.pingan.radosgw.sdk.common.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

public class ListBucketRequest extends RGWAdminRequest {
	
	@Override
	public String getHttpMethod() {
		return HttpMethod.GET.toString();
	}

	@Override
	public String getResourcePath() {
		return "/";
	}

	@Override
	public Map<String, String> getParameters() {
		return new HashMap<String, String>();
	}
}
