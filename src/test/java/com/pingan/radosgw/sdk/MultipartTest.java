/*
 * Tests multipart upload in two ways. In the first, a file upload driven by
 * MutilpartUploadFileRequest is broken off by a notifier that throws. It is then rerun with the
 * same checkpoint file so it resumes, and the recorded notifier events show which parts each run
 * sent. The second test initiates, uploads, lists, aborts and completes parts by hand through the
 * RadosgwService calls.
 */
package com.pingan.radosgw.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pingan.radosgw.sdk.service.RadosgwService;
import com.pingan.radosgw.sdk.service.request.AbortMutilpartUploadRequest;
import com.pingan.radosgw.sdk.service.request.ListMultipartUploadsRequest;
import com.pingan.radosgw.sdk.service.request.ListPartsRequest;
import com.pingan.radosgw.sdk.service.request.MutilpartUploadFileRequest;
import com.pingan.radosgw.sdk.service.request.MutilpartUploadNotifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.MultipartUpload;
import bralalix.com.amazonaws.services.s3.model.PartListing;
import bralalix.com.amazonaws.services.s3.model.UploadPartRequest;
import bralalix.com.amazonaws.services.s3.model.UploadPartResult;

// resumable multipart upload, and multipart by hand
public class MultipartTest extends StandInSupport {

	@Test
	public void interruptedUploadResumesFromItsCheckpoint() throws Exception {
		RadosgwService s3 = service();
		String bucket = newBucket();
		// Ten MiB plus 100 bytes, filled from a fixed seed so the contents repeat across runs; the
		// notifier reports three parts for this size.
		byte[] data = new byte[10 * 1024 * 1024 + 100];
		new Random(7).nextBytes(data);
		File file = tempFile(".bin", data);
		// The checkpoint sits next to the upload file, and deleteOnExit covers a run that fails
		// and leaves it behind.
		File checkpoint = new File(file.getPath() + ".cp");
		checkpoint.deleteOnExit();

		final List<String> events = new ArrayList<String>();
		MutilpartUploadFileRequest request = request(bucket, file, checkpoint);
		request.setUploadNotifier(new MutilpartUploadNotifier() {
			public void notifyUpload(String key, STAGE stage, int totalSize, int doneSize) {
				events.add(stage + " " + doneSize + "/" + totalSize);
				// Throwing after the first part stops the upload. putObjectMultipart surfaces this
				// as AmazonClientException and leaves the checkpoint on disk.
				if (stage == STAGE.partUploaded) {
					throw new IllegalStateException("interrupted");
				}
			}
		});
		try {
			s3.putObjectMultipart(request);
			fail();
		} catch (AmazonClientException expected) {
		}
		assertTrue(checkpoint.exists());

		// A fresh request with the same checkpoint path resumes. Its inited event already reports
		// 1/3 done, and only parts two and three are sent.
		request = request(bucket, file, checkpoint);
		request.setUploadNotifier(new MutilpartUploadNotifier() {
			public void notifyUpload(String key, STAGE stage, int totalSize, int doneSize) {
				events.add(stage + " " + doneSize + "/" + totalSize);
			}
		});
		s3.putObjectMultipart(request);
		assertEquals("[inited 0/3, partUploaded 1/3, inited 1/3, partUploaded 2/3, partUploaded 3/3, completed 3/3]", events.toString());
		// After completion the checkpoint is removed and no unfinished upload remains in the
		// bucket.
		assertFalse(checkpoint.exists());
		assertArrayEquals(data, read(s3.getObject(bucket, "big.bin").getObjectContent()));
		assertTrue(s3.listMultipartUploads(new ListMultipartUploadsRequest(bucket)).getMultipartUploads().isEmpty());
	}

	/**
	 * Builds the file request for key big.bin with one retry. Both runs must share the checkpoint
	 * path so the resume can find its state.
	 */
	private static MutilpartUploadFileRequest request(String bucket, File file, File checkpoint) {
		MutilpartUploadFileRequest request = new MutilpartUploadFileRequest();
		request.setBucket(bucket);
		request.setKey("big.bin");
		request.setUploadFile(file.getPath());
		request.setCheckpointFile(checkpoint.getPath());
		request.setRetryTimes(1);
		return request;
	}

	@Test
	public void multipartByHand() throws Exception {
		RadosgwService s3 = service();
		String bucket = newBucket();
		MutilpartUploadFileRequest request = new MutilpartUploadFileRequest();
		request.setBucket(bucket);
		request.setKey("hand/made.txt");
		// Only bucket and key are set here. The returned upload ID ties the parts, the listing,
		// the abort and the completion together.
		String uploadId = s3.initiateMultipart(request);

		List<UploadPartResult> results = new ArrayList<UploadPartResult>();
		String[] parts = { "first part, ", "second part" };
		for (int i = 0; i < parts.length; i++) {
			UploadPartRequest part = new UploadPartRequest();
			part.setBucketName(bucket);
			part.setKey("hand/made.txt");
			part.setUploadId(uploadId);
			// Part numbers start at 1. Content-MD5 is the Base64 of the raw MD5 digest, while the
			// part ETag checked below is the hex digest without quotes.
			part.setPartNumber(i + 1);
			part.setPartSize(parts[i].length());
			part.setInputStream(new ByteArrayInputStream(parts[i].getBytes()));
			part.setMd5Digest(Base64.encodeBase64String(DigestUtils.md5(parts[i])));
			results.add(s3.uploadObjectPart(part));
		}
		assertEquals(DigestUtils.md5Hex(parts[1]), results.get(1).geteTag());

		ListPartsRequest listParts = new ListPartsRequest(bucket, "hand/made.txt", uploadId);
		// With one part per page the first listing is truncated. Its next marker yields part 2,
		// whose size is 11, the length of "second part".
		listParts.setMaxParts(1);
		PartListing listing = s3.listParts(listParts);
		assertTrue(listing.isTruncated());
		assertEquals(1, listing.getParts().size());
		listParts.setPartNumberMarker(listing.getNextPartNumberMarker());
		assertEquals(11, s3.listParts(listParts).getParts().get(0).getSize());

		// A second upload for the same key is independent, and aborting it leaves only the first.
		String abandoned = s3.initiateMultipart(request);
		List<MultipartUpload> uploads = s3.listMultipartUploads(new ListMultipartUploadsRequest(bucket)).getMultipartUploads();
		assertEquals(2, uploads.size());
		s3.abortMultipartUpload(new AbortMutilpartUploadRequest(bucket, "hand/made.txt", abandoned));
		uploads = s3.listMultipartUploads(new ListMultipartUploadsRequest(bucket)).getMultipartUploads();
		assertEquals(1, uploads.size());
		assertEquals(uploadId, uploads.get(0).getUploadId());

		// Completion joins the uploaded parts in part-number order into one object.
		s3.completeMultipart(uploadId, results, request);
		assertEquals("first part, second part", readString(s3.getObject(bucket, "hand/made.txt").getObjectContent()));
	}
}
