/*
 * Names the bucket, key and upload id of a multipart upload to abort, all fixed at construction,
 * plus a mutable header map that starts empty and belongs to this request.
 */
package com.pingan.radosgw.sdk.service.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Description : 中断分段上传请求类
 */
public class AbortMutilpartUploadRequest {
	private String bucket;
	private String key;
	private String uploadId;
	private Map<String, String> headers = new HashMap<String, String>();

	public AbortMutilpartUploadRequest(String bucket, String key, String uploadId) {
		this.bucket = bucket;
		this.key = key;
		this.uploadId = uploadId;
	}

	public String getBucket() {
		return bucket;
	}

	public String getKey() {
		return key;
	}

	public String getUploadId() {
		return uploadId;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
