/*
 * A generic gateway request that holds an HTTP method, an optional bucket, a resource path,
 * headers, query parameters and an optional body stream. It satisfies RGWRequest by returning
 * these fields. Each constructor takes the caller's header map in place of the default empty one.
 * The query parameters start as an empty map and can be replaced with setParameters.
 */
package com.pingan.radosgw.sdk.service.request;

import com.pingan.radosgw.sdk.common.request.RGWRequest;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import bralalix.com.amazonaws.AmazonClientException;

/**
 * Description : 请求信息类
 */
public class ServiceRequest extends RGWRequest {

	// 请求资源路径
	private String resourcePath;
	
	/**
	 * Used exactly as given; no constructor checks or normalises it.
	 */
	private String httpMethod;
	
	/**
	 * Stays null when built through the first constructor.
	 */
	private String bucket;
	
	// 请求头
	private Map<String, String> headers = new HashMap<String, String>();
	
	/**
	 * Null until setInputStream is called.
	 */
	private InputStream inputStream;

	// 查询资源参数
	private Map<String, String> parameters = new HashMap<String, String>();

	/**
	 * Defaults to false; only the third constructor or the setter changes it.
	 */
	private boolean otherRequest = false;
	
	/**
	 * The bucket stays null, and the given map replaces the default header map, so a null argument
	 * leaves no header map at all.
	 */
	public ServiceRequest(String httpMethod, String resourcePath, Map<String, String> headers) throws AmazonClientException{
		this.httpMethod = httpMethod;
		this.resourcePath = resourcePath;
		this.headers = headers;
	}
	
	public ServiceRequest(String httpMethod, String bucket, String resourcePath, Map<String, String> headers) throws AmazonClientException{
		this.bucket = bucket;
		this.httpMethod = httpMethod;
		this.resourcePath = resourcePath;
		this.headers = headers;
	}
	
	public ServiceRequest(String httpMethod, String bucket, String resourcePath, Map<String, String> headers, boolean otherRequest) throws AmazonClientException{
		this.otherRequest = otherRequest;
		this.bucket = bucket;
		this.httpMethod = httpMethod;
		this.resourcePath = resourcePath;
		this.headers = headers;
	}
	
	
	@Override
	public String getHttpMethod() {
		return httpMethod;
	}

	@Override
	public void setResourcePath(String resourcePath) {
	   	this.resourcePath = resourcePath;
	}

	@Override
	public String getResourcePath() {
		return this.resourcePath;
	}

	/**
	 * Returns the stored map itself, so entries a caller adds are kept in the request.
	 */
	@Override
	public Map<String, String> getParameters() {
		return this.parameters;
	}

	/**
	 * Returns the caller's map passed at construction, so later changes on either side show up in
	 * both.
	 */
	@Override
	public Map<String, String> getHeaders() {
		return this.headers;
	}

	@Override
	public InputStream getInputStream() {
	   	return inputStream;
	}


	public void setInputStream(InputStream inputStream) {
	   	this.inputStream = inputStream;
	}


	public void setParameters(Map<String, String> parameters) {
	   	this.parameters = parameters;
	}

	public boolean isOtherRequest() {
		return otherRequest;
	}

	public void setOtherRequest(boolean otherRequest) {
		this.otherRequest = otherRequest;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

}
