/*
 * Query for listing one bucket's objects. Only the bucket is required; prefix, marker, delimiter,
 * encoding type and max keys stay null until set. The same fields come back in ObjectListing, and
 * its nextMarker can be set as this request's marker to ask for the next page.
 */
package com.pingan.radosgw.sdk.service.request;

/**
 * Description : 列举对象请求类
 */
public class ListObjectsRequest {
	private String bucketName;
	private String prefix;
	private String marker;
	private String delimiter;
	private String encodingType;
	private Integer maxKeys;

	public ListObjectsRequest(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getMarker() {
		return marker;
	}

	public void setMarker(String marker) {
		this.marker = marker;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getEncodingType() {
		return encodingType;
	}

	public void setEncodingType(String encodingType) {
		this.encodingType = encodingType;
	}

	public Integer getMaxKeys() {
		return maxKeys;
	}

	public void setMaxKeys(Integer maxKeys) {
		this.maxKeys = maxKeys;
	}
}
