/*
 * One page of the uploaded parts of a multipart upload: bucket, key, the parts, a truncation flag
 * and the next part-number marker.
 */
package bralalix.com.amazonaws.services.s3.model;

import java.util.ArrayList;
import java.util.List;

public class PartListing {
	private String bucketName;
	private String key;
	/**
	 * Boxed, so null means no next marker was set; ListPartsRequest has a matching boxed
	 * partNumberMarker.
	 */
	private Integer nextPartNumberMarker;
	private boolean truncated;
	private List<PartSummary> parts = new ArrayList<PartSummary>();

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

	public Integer getNextPartNumberMarker() {
		return nextPartNumberMarker;
	}

	public void setNextPartNumberMarker(Integer nextPartNumberMarker) {
		this.nextPartNumberMarker = nextPartNumberMarker;
	}

	public boolean isTruncated() {
		return truncated;
	}

	public void setTruncated(boolean truncated) {
		this.truncated = truncated;
	}

	public List<PartSummary> getParts() {
		return parts;
	}

	public void setParts(List<PartSummary> parts) {
		this.parts = parts;
	}
}
