/*
 * Per-key outcome of a batch get, holding the key, a success flag, a message and the fetched
 * S3Object.
 */
package bralalix.com.amazonaws.services.s3.model;

public class BatchS3Object {
	private String key;
	/**
	 * Defaults to true; only setSuccessFlag(false) marks the entry as failed.
	 */
	private boolean successFlag = true;
	private String message;
	private S3Object s3Object;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isSuccessFlag() {
		return successFlag;
	}

	public void setSuccessFlag(boolean successFlag) {
		this.successFlag = successFlag;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public S3Object getS3Object() {
		return s3Object;
	}

	public void setS3Object(S3Object s3Object) {
		this.s3Object = s3Object;
	}
}
