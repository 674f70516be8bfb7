/*
 * Pairs an object key with an input stream and its metadata for one entry of a batch upload; the
 * constructor alone sets them, and the stream is held here, not read.
 */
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

	public InputStream getInputStream() {
		return inputStream;
	}

	public ObjectMetadata getMetadata() {
		return metadata;
	}
}
