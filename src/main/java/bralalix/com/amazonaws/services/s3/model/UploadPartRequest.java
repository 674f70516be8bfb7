/*
 * Parameters for uploading one part of a multipart upload: bucket, key, upload id, the part's data
 * stream, its size and number, and an optional MD5 digest string.
 */
package bralalix.com.amazonaws.services.s3.model;

import java.io.InputStream;

public class UploadPartRequest {
	private String bucketName;
	private String key;
	private String uploadId;
	private InputStream inputStream;
	// boxed so that an unset size or number is null, as MutilpartUploadOperation checks
	private Long partSize;
	private Integer partNumber;
	/**
	 * Null unless set; nothing in this class computes it from the stream.
	 */
	private String md5Digest;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUploadId() {
		return uploadId;
	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public Long getPartSize() {
		return partSize;
	}

	/**
	 * Takes a primitive and autoboxes it, so once set the size can't be put back to null.
	 */
	public void setPartSize(long partSize) {
		this.partSize = partSize;
	}

	public Integer getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(int partNumber) {
		this.partNumber = partNumber;
	}

	public String getMd5Digest() {
		return md5Digest;
	}

	public void setMd5Digest(String md5Digest) {
		this.md5Digest = md5Digest;
	}
}
