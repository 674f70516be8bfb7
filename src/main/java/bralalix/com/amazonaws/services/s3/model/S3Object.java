/*
 * Represents one fetched or listed object: bucket, key, status code, metadata and, when built with
 * a stream, the content wrapped in ContentStream. Reading that stream sets readStarted, which
 * other code can check through isReadStarted alongside createTimestamp. Closing the stream hands
 * this object to AutoReleaser.releaseConnFor.
 */
package bralalix.com.amazonaws.services.s3.model;

import com.pingan.radosgw.sdk.service.conn.AutoReleaser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class S3Object {
	private String bucketName;
	private String key;
	private int statusCode;
	private ObjectMetadata objectMetadata = new ObjectMetadata();
	private InputStream objectContent;
	/**
	 * volatile because the reading thread writes it and another thread may read it through
	 * isReadStarted.
	 */
	private volatile boolean readStarted = false;
	private final long createTimestamp = System.currentTimeMillis();

	public S3Object() {
	}

	public S3Object(InputStream in) {
		// A null stream leaves objectContent null, as does the no-argument constructor.
		if (in != null) {
			this.objectContent = new ContentStream(in);
		}
	}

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

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public ObjectMetadata getObjectMetadata() {
		return objectMetadata;
	}

	public void setObjectMetadata(ObjectMetadata objectMetadata) {
		this.objectMetadata = objectMetadata;
	}

	public InputStream getObjectContent() {
		return objectContent;
	}

	public boolean isReadStarted() {
		return readStarted;
	}

	public long getCreateTimestamp() {
		return createTimestamp;
	}

	// response stream: the first read stops AutoReleaser from reaping it, close gives the connection back
	private class ContentStream extends FilterInputStream {
		ContentStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			readStarted = true;
			return super.read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// FilterInputStream.read(byte[]) calls this method, so both read paths set the flag.
			readStarted = true;
			return super.read(b, off, len);
		}

		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				AutoReleaser.getInstance().releaseConnFor(S3Object.this);
			}
		}
	}
}
