/*
 * Per-key outcome of a batch put: the key, a success flag, a message and the PutObjectResult.
 */
package bralalix.com.amazonaws.services.s3.model;

public class BatchPutObjectResult {
	private String objectKey;
	/**
	 * Starts true, so a result counts as successful unless a caller sets it to false.
	 */
	private boolean successFlag = true;
	private String message;
	private PutObjectResult putObjectResult;

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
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

	public PutObjectResult getPutObjectResult() {
		return putObjectResult;
	}

	public void setPutObjectResult(PutObjectResult putObjectResult) {
		this.putObjectResult = putObjectResult;
	}
}
