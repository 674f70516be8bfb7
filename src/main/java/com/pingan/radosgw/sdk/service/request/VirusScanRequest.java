/*
 * A fixed PUT request to the /uploadForObs path of the virus-scan service, with the caller's
 * headers and body stream. Its parameter map starts empty, and this class adds nothing to it.
 */
package com.pingan.radosgw.sdk.service.request;

import com.pingan.radosgw.sdk.common.http.HttpMethod;
import com.pingan.radosgw.sdk.common.request.RGWRequest;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Description : 防病毒可扫描请求类
 */
public class VirusScanRequest extends RGWRequest {

	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * The caller's map, used exactly as passed at construction.
	 */
	private Map<String, String> headers;
	private InputStream inputStream;

	public VirusScanRequest(InputStream inputStream, Map<String, String> headers) {
		this.headers = headers;
		this.inputStream = inputStream;
	}

	@Override
	public String getHttpMethod() {
		return HttpMethod.PUT.toString();
	}

	@Override
	public String getResourcePath() {
		return "/uploadForObs";
	}

	@Override
	public Map<String, String> getParameters() {
		// Returns the stored empty map itself, so callers can add query parameters to it.
		return this.params;
	}

	@Override
	public Map<String, String> getHeaders() {
		return this.headers;
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

}
