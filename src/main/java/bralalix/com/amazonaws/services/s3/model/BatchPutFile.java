/*
 * Pairs an object key with a local file and its metadata for one entry of a batch upload; all
 * three are set once, in the constructor.
 */
package bralalix.com.amazonaws.services.s3.model;

import java.io.File;

public class BatchPutFile {
	private String objectKey;
	private File file;
	private ObjectMetadata metadata;

	public BatchPutFile(String objectKey, File file, ObjectMetadata metadata) {
		this.objectKey = objectKey;
		this.file = file;
		this.metadata = metadata;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public File getFile() {
		return file;
	}

	public ObjectMetadata getMetadata() {
		return metadata;
	}
}
