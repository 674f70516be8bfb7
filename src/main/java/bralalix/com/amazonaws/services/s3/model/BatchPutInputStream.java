package bralalix.com.amazonaws.services.s3.model;

import java.io.InputStream;

public class BatchPutInputStream {
	private String objectKey;
	private InputStream inputStream;
	private ObjectMetadata metadata;

	public BatchPutInputStream(String objectKey, InputStream inputStream, ObjectMetadata metadata) {
		this.objectKey = objectKey;
		this.inputStream = inputStream;
		this.metadata = metadata;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public ObjectMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(ObjectMetadata metadata) {
		this.metadata = metadata;
	}
}
