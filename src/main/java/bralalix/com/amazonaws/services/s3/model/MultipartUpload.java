/*
 * Describes one unfinished multipart upload: the object key, the upload id and when it was
 * initiated, each null until set.
 */
package bralalix.com.amazonaws.services.s3.model;

import java.util.Date;

public class MultipartUpload {
	private String key;
	private String uploadId;
	private Date initiated;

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

	public Date getInitiated() {
		return initiated;
	}

	public void setInitiated(Date initiated) {
		this.initiated = initiated;
	}
}
