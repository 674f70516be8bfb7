/*
 * Declares the object storage client operations. Objects are uploaded from a File, an InputStream
 * or a String, each with ObjectMetadata, and are fetched as metadata or as an S3Object. Objects
 * are removed with deleteObject, and presigned URLs are produced as strings, optionally with a
 * content disposition. Further operations return image views, cut images and image info, and
 * handle media through converted keys, transcoding, frames and media info. Every method declares
 * AmazonClientException. AmazonS3Factory returns implementations backed by a RadosgwService.
 */
package com.pingan.radosgw.sdk.service;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.ObjectMetadata;
import bralalix.com.amazonaws.services.s3.model.PutObjectResult;
import bralalix.com.amazonaws.services.s3.model.S3Object;

public interface AmazonS3 {
	public String getObjectKey(String bucketName) throws AmazonClientException ;
	public PutObjectResult putObject(String bucketName, String objectKey, File file, ObjectMetadata metaData) throws AmazonClientException ;
	public PutObjectResult putObject(String bucketName, String objectKey, InputStream inputStream, ObjectMetadata metaData) throws AmazonClientException ;
	public PutObjectResult putObject(String bucketName, String objectKey, String content, ObjectMetadata metaData) throws AmazonClientException ;
	ObjectMetadata getObjectMetadata(String bucketName, String objectKey) throws AmazonClientException;
	
	S3Object getObject(String bucketName, String objectKey) throws AmazonClientException;
	void deleteObject(String bucketName, String objectKey) throws AmazonClientException;
	/**
	 * The URL comes back as a plain String, not a java.net.URL.
	 */
	String generatePresignedUrl(String bucketName, String objectKey, Date expiration) throws AmazonClientException;
	String generatePresignedUrl(String bucketName, String objectKey,  String contentDisposition,Date expiration) throws AmazonClientException;
	
	S3Object getImageView(String bucketName, String objectKey, String mode, int width, int height, String format) throws AmazonClientException;
	S3Object getCutImage(String bucketName, String objectKey, int width, int height) throws AmazonClientException;
	String getImageInfo(String bucketName, String objectKey) throws AmazonClientException;
	void deleteMediaByCK(String bucketName, String convertedKey)throws AmazonClientException;
	/**
	 * Takes a list of converted keys and returns the result as a single String.
	 */
	String queryMediaByCKs(String bucketName, List<String> convertedKeys)throws AmazonClientException;
	S3Object transCodingMedia(String bucketName, String objectKey, String format, String notifyURL)throws AmazonClientException;
	S3Object getVedioFrame(String bucketName, String objectKey, String format)throws AmazonClientException;
	String getMediaInfo(String bucketName, String objectKey)throws AmazonClientException;
}
