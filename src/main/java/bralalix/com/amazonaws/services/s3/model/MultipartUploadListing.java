/*
 * One page of unfinished multipart uploads for a bucket: the uploads found, whether the page was
 * truncated, and the next key and upload-id markers, which have matching keyMarker and
 * uploadIdMarker fields in ListMultipartUploadsRequest.
 */
package bralalix.com.amazonaws.services.s3.model;

import java.util.ArrayList;
import java.util.List;

public class MultipartUploadListing {
	private String bucketName;
	private String nextKeyMarker;
	private String nextUploadIdMarker;
	private boolean truncated;
	/**
	 * Starts empty rather than null; setMultipartUploads replaces it, with null if that is what it
	 * is given.
	 */
	private List<MultipartUpload> multipartUploads = new ArrayList<MultipartUpload>();

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getNextKeyMarker() {
		return nextKeyMarker;
	}

	public void setNextKeyMarker(String nextKeyMarker) {
		this.nextKeyMarker = nextKeyMarker;
	}

	public String getNextUploadIdMarker() {
		return nextUploadIdMarker;
	}

	public void setNextUploadIdMarker(String nextUploadIdMarker) {
		this.nextUploadIdMarker = nextUploadIdMarker;
	}

	public boolean isTruncated() {
		return truncated;
	}

	public void setTruncated(boolean truncated) {
		this.truncated = truncated;
	}

	public List<MultipartUpload> getMultipartUploads() {
		return multipartUploads;
	}

	public void setMultipartUploads(List<MultipartUpload> multipartUploads) {
		this.multipartUploads = multipartUploads;
	}
}
