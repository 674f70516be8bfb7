/*
 * Exercises the single-object calls of RadosgwService, using a fresh bucket per test. It covers
 * put, head, ranged get and delete, key checks, and listing with prefix, delimiter and paging. It
 * also covers signed URLs, the signing and MD5 helpers, batch calls that report a result for each
 * key, and close. The static helpers at the end are shared with AmazonS3FacadeTest, which fetches
 * its presigned URLs through them over plain HttpURLConnection.
 */
package com.pingan.radosgw.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pingan.radosgw.sdk.common.auth.AuthSignData;
import com.pingan.radosgw.sdk.service.RadosgwService;
import com.pingan.radosgw.sdk.service.conn.AutoReleaser;
import com.pingan.radosgw.sdk.service.request.ListObjectsRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.BatchPutFile;
import bralalix.com.amazonaws.services.s3.model.BatchPutInputStream;
import bralalix.com.amazonaws.services.s3.model.BatchPutObjectResult;
import bralalix.com.amazonaws.services.s3.model.BatchS3Object;
import bralalix.com.amazonaws.services.s3.model.ObjectListing;
import bralalix.com.amazonaws.services.s3.model.ObjectMetadata;
import bralalix.com.amazonaws.services.s3.model.PutObjectResult;
import bralalix.com.amazonaws.services.s3.model.S3Object;

// objects through RadosgwService
public class ObjectsTest extends StandInSupport {

	@Test
	public void putHeadGetDelete() throws Exception {
		RadosgwService s3 = service();
		String bucket = newBucket();
		File file = tempFile(".txt", "hello file".getBytes());
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.getUserMetadata().put("owner", "sdk");
		PutObjectResult put = s3.putObject(bucket, "docs/a.txt", file, metadata);
		// The ETag is the quoted hex MD5 of the uploaded bytes.
		assertEquals("\"" + DigestUtils.md5Hex("hello file") + "\"", put.getETag());
		assertNotNull(put.getDate());
		s3.putObject(bucket, "b.bin", new ByteArrayInputStream("hello stream".getBytes()));

		ObjectMetadata head = s3.headObject(bucket, "docs/a.txt");
		// The content type follows the file extension, with .txt giving text/plain, while a stream
		// put without a type is stored as application/octet-stream. The length 10 is that of
		// "hello file".
		assertEquals("text/plain", head.getContentType());
		assertEquals(10, head.getContentLength());
		assertEquals("sdk", head.getUserMetadata().get("owner"));
		assertEquals("application/octet-stream", s3.headObject(bucket, "b.bin").getContentType());
		// a type that mime.types does not know still uploads
		s3.putObject(bucket, "c.unknownext", tempFile(".unknownext", new byte[3]));

		S3Object object = s3.getObject(bucket, "b.bin");
		assertEquals(200, object.getStatusCode());
		assertEquals("hello stream", readString(object.getObjectContent()));
		// The range is inclusive, so bytes 6 to 11 of "hello stream" are the six bytes of
		// "stream", returned with 206 Partial Content.
		S3Object range = s3.getObject(bucket, "b.bin", Collections.singletonMap("Range", "bytes=6-11"));
		assertEquals(206, range.getStatusCode());
		assertEquals("stream", readString(range.getObjectContent()));

		s3.deleteObject(bucket, "b.bin");
		try {
			s3.getObject(bucket, "b.bin");
			fail();
		} catch (AmazonClientException e) {
			assertEquals(404, e.getStatusCode());
		}
	}

	@Test
	public void badKeysAreRefusedBeforeAnyRequest() throws Exception {
		try {
			// a request would meet 404 for the unknown bucket
			service().putObject("no-such-bucket", "a//b", new ByteArrayInputStream(new byte[1]));
			fail();
		} catch (AmazonClientException e) {
			// The double slash in the key is what gets refused.
			assertEquals(406, e.getStatusCode());
		}
	}

	@Test
	public void listWithPrefixDelimiterMarkerAndMaxKeys() throws Exception {
		RadosgwService s3 = service();
		String bucket = newBucket();
		for (String key : Arrays.asList("a/1", "a/2", "b/1", "c", "d")) {
			s3.putObject(bucket, key, new ByteArrayInputStream(key.getBytes()));
		}
		ListObjectsRequest request = new ListObjectsRequest(bucket);
		// With delimiter / the keys a/1, a/2 and b/1 collapse into the common prefixes a/ and b/,
		// leaving only c and d as keys.
		request.setDelimiter("/");
		ObjectListing listing = s3.listObjects(request);
		assertEquals(Arrays.asList("a/", "b/"), listing.getCommonPrefixes());
		assertEquals(Arrays.asList("c", "d"), keys(listing));

		request = new ListObjectsRequest(bucket);
		request.setPrefix("a/");
		assertEquals(Arrays.asList("a/1", "a/2"), keys(s3.listObjects(request)));

		request = new ListObjectsRequest(bucket);
		// Two keys per page: the first page is a/1 and a/2 and is truncated, and its next marker
		// makes the second page start at b/1.
		request.setMaxKeys(2);
		listing = s3.listObjects(request);
		assertTrue(listing.isTruncated());
		assertEquals(Arrays.asList("a/1", "a/2"), keys(listing));
		request.setMarker(listing.getNextMarker());
		assertEquals(Arrays.asList("b/1", "c"), keys(s3.listObjects(request)));
	}

	@Test
	public void signedUrlsWorkFromPlainHttpUntilTheyExpire() throws Exception {
		RadosgwService s3 = service();
		String bucket = newBucket();
		s3.putObject(bucket, "img/p.png", new ByteArrayInputStream("signed".getBytes()));

		assertEquals("signed", get(s3.getSignedUrl(bucket, "img/p.png")));
		assertEquals("signed", get(s3.getSignedUrl(bucket, "img/p.png", "attachment; filename=\"p.png\"")));
		// The URL carrying a content disposition makes the server echo it as the
		// Content-Disposition response header.
		HttpURLConnection conn = open(s3.getSignedUrl(bucket, "img/p.png", "attachment; filename=p.png", 60));
		assertEquals("attachment; filename=p.png", conn.getHeaderField("Content-Disposition"));
		assertEquals("signed", get(s3.getImageViewUrl(bucket, "img/p.png", null, 60L, null)));

		// An expiry of -1 yields a URL that has already expired, and altering the signature breaks
		// it; both give 403.
		assertEquals(403, open(s3.getSignedUrl(bucket, "img/p.png", null, -1)).getResponseCode());
		assertEquals(403, open(s3.getSignedUrl(bucket, "img/p.png").replace("Signature=", "Signature=x")).getResponseCode());
	}

	@Test
	public void signMd5AndFreshKeys() throws Exception {
		RadosgwService s3 = service();
		AuthSignData data = new AuthSignData();
		data.setRequestMethod("GET");
		data.setRequestPath("/b/k");
		data.getSignData().put("Date", "Thu, 10 Dec 2026 16:00:00 GMT");
		// The same sign data gives the same signature. The three-argument constructor builds the
		// same data without a content type, so its signature must differ from the typed one.
		assertEquals(s3.getSign(data), s3.getSign(data));
		data.setContentType("text/plain");
		String typed = s3.getSign(data);
		assertNotEquals(s3.getSign(new AuthSignData("GET", "/b/k", Collections.singletonMap("Date", "Thu, 10 Dec 2026 16:00:00 GMT"))), typed);

		File file = tempFile(".txt", "md5 me".getBytes());
		assertEquals(DigestUtils.md5Hex("md5 me"), s3.getFileMD5(file));
		assertEquals(DigestUtils.md5Hex("md5 me"), s3.getFileMD5(new ByteArrayInputStream("md5 me".getBytes())));

		// getObjectKey gives a 32-character key that differs on each call, even for the same
		// argument.
		String key = s3.getObjectKey("any");
		assertEquals(32, key.length());
		assertNotEquals(key, s3.getObjectKey("any"));
	}

	@Test
	public void batchesReportEachKey() throws Exception {
		RadosgwService s3 = service();
		String bucket = newBucket();
		List<BatchPutObjectResult> puts = s3.batchPutObject(bucket, new BatchPutFile[] {
				new BatchPutFile("f1.txt", tempFile(".txt", "one".getBytes()), new ObjectMetadata()),
				new BatchPutFile("/bad", tempFile(".txt", "two".getBytes()), new ObjectMetadata()) });
		// A key starting with a slash fails on its own while the batch goes on. Results keep input
		// order and report the key of the failed item.
		assertTrue(puts.get(0).isSuccessFlag());
		assertFalse(puts.get(1).isSuccessFlag());
		assertEquals("/bad", puts.get(1).getObjectKey());

		puts = s3.batchPutObject(bucket, new BatchPutInputStream[] {
				new BatchPutInputStream("s1", new ByteArrayInputStream("s-one".getBytes()), new ObjectMetadata()),
				new BatchPutInputStream("s2", new ByteArrayInputStream("s-two".getBytes()), new ObjectMetadata()) });
		assertTrue(puts.get(0).isSuccessFlag() && puts.get(1).isSuccessFlag());

		// A missing key gets a failed entry instead of an exception, as does the empty key in the
		// delete batch below.
		List<BatchS3Object> gets = s3.batchGetObject(bucket, new String[] { "f1.txt", "s2", "missing" });
		assertEquals("one", readString(gets.get(0).getS3Object().getObjectContent()));
		assertEquals("s-two", readString(gets.get(1).getS3Object().getObjectContent()));
		assertFalse(gets.get(2).isSuccessFlag());

		List<BatchS3Object> dels = s3.batchDelObject(bucket, new String[] { "f1.txt", "" });
		assertTrue(dels.get(0).isSuccessFlag());
		assertFalse(dels.get(1).isSuccessFlag());
		assertTrue(keys(s3.listObjects(new ListObjectsRequest(bucket))).equals(Arrays.asList("s1", "s2")));
	}

	@Test
	public void closeReleasesTheConnectionReaper() throws Exception {
		RadosgwService s3 = service();
		String bucket = newBucket();
		s3.putObject(bucket, "r", new ByteArrayInputStream("reap".getBytes()));
		AutoReleaser reaper = AutoReleaser.getInstance();
		// After close, getInstance returns a different AutoReleaser, and the same service still
		// serves requests.
		s3.close();
		assertNotSame(reaper, AutoReleaser.getInstance());
		assertArrayEquals("reap".getBytes(), read(s3.getObject(bucket, "r").getObjectContent()));
	}

	static List<String> keys(ObjectListing listing) {
		List<String> keys = new java.util.ArrayList<String>();
		for (S3Object object : listing.getObjectSummaries()) {
			keys.add(object.getKey());
		}
		return keys;
	}

	/**
	 * openConnection does not contact the server; the request is sent when the response code or a
	 * header is first read.
	 */
	static HttpURLConnection open(String url) throws Exception {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/**
	 * Fails with the URL in the message unless the status is 200, then returns the body as text.
	 */
	static String get(String url) throws Exception {
		HttpURLConnection conn = open(url);
		assertEquals(url, 200, conn.getResponseCode());
		return readString(conn.getInputStream());
	}
}
