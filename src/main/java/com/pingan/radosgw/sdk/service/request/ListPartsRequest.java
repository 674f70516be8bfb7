/*
 * Query for the uploaded parts of one multipart upload, fixed by bucket, key and upload id, with
 * an optional part limit, a part-number marker and a mutable header map.
 */
package com.pingan.radosgw.sdk.service.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Description : 查询已上传分块请求类
 */
public class ListPartsRequest {
	private String bucketName;
	private String key;
	private String uploadId;
	/**
	 * Boxed so both optional values are null until set; PartListing's nextPartNumberMarker has the
	 * same Integer type.
	 */
	private Integer maxParts;
	private Integer partNumberMarker;
	private Map<String, String> headers = new HashMap<String, String>();

	public ListPartsRequest(String bucketName, String key, String uploadId) {
		this.bucketName = bucketName;
		this.key = key;
		this.uploadId = uploadId;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getKey() {
		return key;
	}

	public String getUploadId() {
		return uploadId;
	}

	public Integer getMaxParts() {
		return maxParts;
	}

	public void setMaxParts(Integer maxParts) {
		this.maxParts = maxParts;
	}

	public Integer getPartNumberMarker() {
		return partNumberMarker;
	}

	public void setPartNumberMarker(Integer partNumberMarker) {
		this.partNumberMarker = partNumberMarker;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
