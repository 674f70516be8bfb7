/*
 * Declares the storage client's full set of operations: object put, get, head, delete and list;
 * signed and image-view URLs; multipart upload; compressed put and get; media and image
 * processing; stream encryption and decryption; batch put, get and delete; MD5; and request
 * signing. Callers get instances from RadosgwServiceFactory. The behaviour of each method lives in
 * RadosgwServiceImpl, so the signatures here fix only types, overloads and the checked
 * AmazonClientException.
 */
package com.pingan.radosgw.sdk.service;

import com.pingan.radosgw.sdk.common.CompressMode;
import com.pingan.radosgw.sdk.common.auth.AuthSignData;
import com.pingan.radosgw.sdk.service.request.AbortMutilpartUploadRequest;
import com.pingan.radosgw.sdk.service.request.ListMultipartUploadsRequest;
import com.pingan.radosgw.sdk.service.request.ListObjectsRequest;
import com.pingan.radosgw.sdk.service.request.ListPartsRequest;
import com.pingan.radosgw.sdk.service.request.MutilpartUploadFileRequest;
import com.pingan.radosgw.sdk.util.CipherMetadata;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.BatchPutFile;
import bralalix.com.amazonaws.services.s3.model.BatchPutInputStream;
import bralalix.com.amazonaws.services.s3.model.BatchPutObjectResult;
import bralalix.com.amazonaws.services.s3.model.BatchS3Object;
import bralalix.com.amazonaws.services.s3.model.MultipartUploadListing;
import bralalix.com.amazonaws.services.s3.model.ObjectListing;
import bralalix.com.amazonaws.services.s3.model.ObjectMetadata;
import bralalix.com.amazonaws.services.s3.model.PartListing;
import bralalix.com.amazonaws.services.s3.model.PutObjectResult;
import bralalix.com.amazonaws.services.s3.model.S3Object;
import bralalix.com.amazonaws.services.s3.model.UploadPartRequest;
import bralalix.com.amazonaws.services.s3.model.UploadPartResult;

/**
 * Each instance from RadosgwServiceFactory is a dynamic proxy over RadosgwServiceImpl, so every
 * call declared here passes through ClientEventInvocationHandler first.
 */
public interface RadosgwService {

	/**
	 * The four putObject overloads take either a File or an InputStream as the source, each with
	 * or without ObjectMetadata.
	 */
	PutObjectResult putObject(String bucketName, String key, File file)
			throws AmazonClientException;

	PutObjectResult putObject(String bucketName, String key, File file,
			ObjectMetadata objectMetadata) throws AmazonClientException;

	PutObjectResult putObject(String bucketName, String key,
			InputStream inputStream) throws AmazonClientException;

	PutObjectResult putObject(String bucketName, String key,
			InputStream inputStream, ObjectMetadata objectMetadata)
			throws AmazonClientException;

	S3Object getObject(String bucketName, String key)
			throws AmazonClientException;

	/**
	 * Same as the two-argument form, plus a map of extra headers.
	 */
	S3Object getObject(String bucketName, String key,
			Map<String, String> headers) throws AmazonClientException;

	ObjectMetadata headObject(String bucketName, String key)
			throws AmazonClientException;

	void deleteObject(String bucketName, String key)
			throws AmazonClientException;

	ObjectListing listObjects(ListObjectsRequest request)
			throws AmazonClientException;

	/**
	 * The overloads add contentDisposition and then a primitive long expireSeconds, so the longest
	 * form cannot be given a null expiry, unlike getImageViewUrl's boxed Long.
	 */
	String getSignedUrl(String bucketName, String key)
			throws AmazonClientException;

	String getSignedUrl(String bucketName, String key,String contentDisposition)
			throws AmazonClientException;

	String getSignedUrl(String bucketName, String key, String contentDisposition,
			long expireSeconds) throws AmazonClientException;

	String getObjectKey(String bucketName) throws AmazonClientException;

	/**
	 * putObjectMultipart is the one-call form. The steps below follow the usual S3 multipart
	 * sequence: initiate, upload each part, then complete with the collected UploadPartResult
	 * list, or abort.
	 */
	void putObjectMultipart(MutilpartUploadFileRequest multipartUploadRequest)
			throws AmazonClientException;

	String initiateMultipart(MutilpartUploadFileRequest initiateRequest)
			throws AmazonClientException;

	UploadPartResult uploadObjectPart(UploadPartRequest uploadPartRequest)
			throws AmazonClientException;

	void completeMultipart(String uploadId, List<UploadPartResult> partList,
			MutilpartUploadFileRequest multipartUploadRequest)
			throws AmazonClientException;

	void abortMultipartUpload(AbortMutilpartUploadRequest abortMultipartRequest)
			throws AmazonClientException;

	MultipartUploadListing listMultipartUploads(
			ListMultipartUploadsRequest listMultipartUploadsRequest)
			throws AmazonClientException;

	PartListing listParts(ListPartsRequest listPartsRequest)
			throws AmazonClientException;

	/**
	 * This pairs with getAndUncompressObject, which takes only bucket and key; no CompressMode is
	 * passed on the read side.
	 */
	PutObjectResult putAndCompressObject(String bucketName, String key,
			File file, ObjectMetadata objectMetadata, CompressMode mode)
			throws AmazonClientException;

	S3Object getAndUncompressObject(String bucketName, String key)
			throws AmazonClientException;

	S3Object transCodingMedia(String bucketName, String key,
			String targetFormat, String notifyURL)
			throws AmazonClientException;

	S3Object getVedioFrame(String bucketName, String key, String format)
			throws AmazonClientException;

	String getMediaInfo(String bucketName, String key)
			throws AmazonClientException;
	
	/**
	 * Takes a request built with Pfop.create, its setters and addOp; Pfop.build throws when no op
	 * has been added.
	 */
	String pfop(Pfop pfop) throws AmazonClientException;

	/**
	 * On a factory instance, close is also routed through the proxy handler, like every other
	 * method.
	 */
	void close();

	S3Object getImageView(String bucketName, String key, String mode,
			int width, int height, String format) throws AmazonClientException;

	S3Object getCutImage(String bucketName, String key, int width, int height)
			throws AmazonClientException;

	String getImageInfo(String bucketName, String key)
			throws AmazonClientException;

	void deleteMediaByCK(String bucketName, String convertedKey)
			throws AmazonClientException;

	String queryMediaByCKs(String bucketName, List<String> convertedKeys)
			throws AmazonClientException;

	/**
	 * The encrypt and decrypt methods come as File and InputStream overloads, each with or without
	 * CipherMetadata, and all return an InputStream.
	 */
	InputStream encryptFile(File file, String key)
			throws AmazonClientException;

	InputStream encryptFile(File file, String key, CipherMetadata encryptMetadata)
			throws AmazonClientException;

	InputStream encryptInputStream(InputStream inputStream, String key)
			throws AmazonClientException;

	InputStream encryptInputStream(InputStream inputStream, String key,
			CipherMetadata encryptMetadata) throws AmazonClientException;

	InputStream decryptFile(File file, String key)
			throws AmazonClientException;

	InputStream decryptFile(File file, String key, CipherMetadata encryptMetadata)
			throws AmazonClientException;

	InputStream decryptInputStream(InputStream inputStream, String key)
			throws AmazonClientException;

	InputStream decryptInputStream(InputStream inputStream, String key,
			CipherMetadata encryptMetadata) throws AmazonClientException;

	/**
	 * The two batchPutObject overloads differ only in array element type, so a literal null second
	 * argument is a compile-time ambiguity and needs a cast.
	 */
	List<BatchPutObjectResult> batchPutObject(String bucketName,
			BatchPutFile[] batchPutObjectRequestArray)
			throws AmazonClientException;

	List<BatchPutObjectResult> batchPutObject(String bucketName,
			BatchPutInputStream[] batchPutInputStreamRequestArray)
			throws AmazonClientException;

	List<BatchS3Object> batchGetObject(String bucketName, String[] keys)
			throws AmazonClientException;

	List<BatchS3Object> batchDelObject(String bucketName, String[] keys)
			throws AmazonClientException;

	String getFileMD5(File file) throws AmazonClientException;

	String getFileMD5(InputStream inputStream) throws AmazonClientException;

	String getSign(AuthSignData authSignData) throws AmazonClientException;

	/**
	 * Takes a bucket and a persistentId string and returns a String.
	 */
	String prefop(String bucketName, String persistentId)
			throws AmazonClientException;

	/**
	 * expireSeconds is a boxed Long here, so callers can pass null, unlike in getSignedUrl.
	 */
	String getImageViewUrl(String bucketName, String key, String contentDisposition,
			Long expireSeconds, String formatOps) throws AmazonClientException;

}
