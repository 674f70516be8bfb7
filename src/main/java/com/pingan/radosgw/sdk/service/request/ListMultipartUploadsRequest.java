/*
 * Query for the unfinished multipart uploads of one bucket, with an optional page size, the key
 * and upload-id markers to resume from, and a mutable header map.
 */
package com.pingan.radosgw.sdk.service.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Description : 查询未完成的分段上传任务请求类
 */
public class ListMultipartUploadsRequest {
	private String bucketName;
	/**
	 * Boxed, so an unset limit is null rather than 0, just as unset markers are null.
	 */
	private Integer maxUploads;
	private String keyMarker;
	private String uploadIdMarker;
	private Map<String, String> headers = new HashMap<String, String>();

	public ListMultipartUploadsRequest(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getBucketName() {
		return bucketName;
	}

	public Integer getMaxUploads() {
		return maxUploads;
	}

	public void setMaxUploads(Integer maxUploads) {
		this.maxUploads = maxUploads;
	}

	public String getKeyMarker() {
		return keyMarker;
	}

	public void setKeyMarker(String keyMarker) {
		this.keyMarker = keyMarker;
	}

	public String getUploadIdMarker() {
		return uploadIdMarker;
	}

	public void setUploadIdMarker(String uploadIdMarker) {
		this.uploadIdMarker = uploadIdMarker;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
