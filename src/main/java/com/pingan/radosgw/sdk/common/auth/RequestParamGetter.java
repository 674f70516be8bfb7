/*
 * Read-only lookup of request query parameters by name, used by RequestSignerHelper to choose
 * which parameters to sign. The getters answer null or 0 when no map was given.
 */
package com.pingan.radosgw.sdk.common.auth;

import java.util.HashMap;
import java.util.Map;

import bralalix.com.amazonaws.AmazonClientException;

public class RequestParamGetter {
	protected Map<String, String> parameters;
	public RequestParamGetter() {
		super();
	}
	public RequestParamGetter(Map<String, String> parameters) {
		super();
		this.parameters = parameters;
	}
	/**
	 * Takes alternating keys and values, stored via toString. An odd count throws
	 * AmazonClientException, and pairs with a null key or value are dropped, so ("uploadId", 7,
	 * "x", null) gives {uploadId=7}.
	 */
	public RequestParamGetter(Object ... parameters) throws AmazonClientException {
		super();
		this.parameters = new HashMap<String, String>();
		if (parameters.length % 2 != 0){
			throw new AmazonClientException("not valid parameters");
		}
		for (int i = 0; i < parameters.length; i ++) {
			if (i % 2 == 0) {
				Object key = parameters[i];
				Object value = parameters[i + 1];
				if (key != null && value != null) {
					this.parameters.put(key.toString(), value.toString());
				}
			}
		}
	}
	public String getParam(String key) {
		if (parameters != null) {
			return parameters.get(key);
		}
		return null;
	}
	public int getParamsCount() {
		if (parameters != null) {
			return parameters.size();
		}
		return 0;
	}
	/**
	 * Creates the map if absent; entries from params replace existing values under the same key.
	 */
	public void addParams(Map<String, String> params){
	    if (parameters == null) {
	        parameters = new HashMap<String, String>();
	    }
	    for (Map.Entry<String, String> e: params.entrySet()) {
	        parameters.put(e.getKey(), e.getValue());
	    }
	}
}
