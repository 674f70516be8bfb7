/*
 * Implements the AmazonS3 client interface by passing each call to a RadosgwService. It adds a
 * little logic of its own. String content is encoded as UTF-8 and sent through the stream upload.
 * Metadata lookups map to a HEAD request. Presigned-URL calls turn an absolute expiry date into a
 * count of seconds. Every other method passes its arguments through unchanged and returns whatever
 * the service returns. Exceptions from the service reach the caller untouched.
 */
package com.pingan.radosgw.sdk.service.impl;

import com.pingan.radosgw.sdk.service.AmazonS3;
import com.pingan.radosgw.sdk.service.RadosgwService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.ObjectMetadata;
import bralalix.com.amazonaws.services.s3.model.PutObjectResult;
import bralalix.com.amazonaws.services.s3.model.S3Object;

public class AmazonS3Impl implements AmazonS3{
	/**
	 * Every call goes to this service, which is fixed at construction; a null here fails on the
	 * first call.
	 */
	private RadosgwService radosgwService;
	
	public AmazonS3Impl(RadosgwService radosgwService){
		this.radosgwService = radosgwService;
	}

	@Override
	public String getObjectKey(String bucketName)
			throws AmazonClientException {
		return radosgwService.getObjectKey(bucketName);
	}

	@Override
	public PutObjectResult putObject(String bucketName, String key, File file,
			ObjectMetadata metadata) throws AmazonClientException {
		// The file and metadata go to the service unchanged; reading and sending the file happen
		// there.
		return radosgwService.putObject(bucketName, key, file, metadata);
	}

	@Override
	public PutObjectResult putObject(String bucketName, String key,
			InputStream input, ObjectMetadata metadata)
			throws AmazonClientException {
		// The caller keeps ownership of the stream; this method neither reads nor closes it.
		return radosgwService.putObject(bucketName, key, input, metadata);
	}
	
	@Override
	public PutObjectResult putObject(String bucketName, String key, String content,
			ObjectMetadata metadata) throws AmazonClientException {
		// Encodes the string as UTF-8 into an in-memory stream and reuses the stream overload. For
		// example, "é" becomes 2 bytes. A null content throws before the service is called.
		return this.putObject(bucketName, key, new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8"))), metadata);
	}

	@Override
	public ObjectMetadata getObjectMetadata(String bucketName, String key)
			throws AmazonClientException {
		// Served by a HEAD request, so only metadata is fetched and not the object body.
		return radosgwService.headObject(bucketName, key);
	}

	@Override
	public S3Object getObject(String bucketName, String key)
			throws AmazonClientException {
		// The returned object may hold an open connection; AutoReleaser exists to close such
		// connections when reading never starts.
		return radosgwService.getObject(bucketName, key);
	}

	@Override
	public void deleteObject(String bucketName, String key)
			throws AmazonClientException {
		radosgwService.deleteObject(bucketName, key);
	}

	@Override
	public String generatePresignedUrl(String bucketName, String key,
			Date expiration) throws AmazonClientException {
		// Converts the expiry into seconds from now, and integer division truncates. An expiry 90
		// 500 ms ahead gives 90. A past date gives zero or a negative value. A null
		// contentDisposition is passed on.
		return radosgwService.getSignedUrl(bucketName, key, null, (expiration.getTime()-System.currentTimeMillis())/1000);
	}


	@Override
	public String generatePresignedUrl(String bucketName, String key,
			String contentDisposition, Date expiration)
			throws AmazonClientException {
		// Same seconds conversion as the overload above, but the caller's content disposition is
		// passed on to the signed URL.
		return radosgwService.getSignedUrl(bucketName, key, contentDisposition, (expiration.getTime()-System.currentTimeMillis())/1000);
	}

	@Override
	public S3Object getImageView(String bucket, String objectKey,String mode, int width, int height,
			String imageFormat) throws AmazonClientException {
		return radosgwService.getImageView(bucket, objectKey, mode, width, height,imageFormat);
	}

	@Override
	public S3Object getCutImage(String bucket, String objectKey, int width,
			int height) throws AmazonClientException {
		return radosgwService.getCutImage(bucket, objectKey, width, height);
	}

	@Override
	public String getImageInfo(String bucket, String objectKey)
			throws AmazonClientException {
		return radosgwService.getImageInfo(bucket, objectKey);
	}

	@Override
	public void deleteMediaByCK(String bucket, String convertedKey)
			throws AmazonClientException {
		radosgwService.deleteMediaByCK(bucket, convertedKey);
	}

	@Override
	public String queryMediaByCKs(String bucket, List<String> convertedKeys)
			throws AmazonClientException {
		return radosgwService.queryMediaByCKs(bucket, convertedKeys);
	}

	@Override
	public S3Object transCodingMedia(String bucket, String objectKey,
			String format, String notifyURL) throws AmazonClientException {
		return radosgwService.transCodingMedia(bucket, objectKey, format, notifyURL);
	}

	@Override
	public S3Object getVedioFrame(String bucket, String objectKey, String format)
			throws AmazonClientException {
		return radosgwService.getVedioFrame(bucket, objectKey, format);
	}

	@Override
	public String getMediaInfo(String bucket, String objectKey)
			throws AmazonClientException {
		return radosgwService.getMediaInfo(bucket, objectKey);
	}

}
