/*
 * Checks rules the SDK applies around its calls: which object keys CommonUtil.validateKey admits,
 * how putObjectMultipart splits a file into parts, and how Pfop builds and parses its op string.
 * It also checks how the SAX handlers and the SDK's JSONObject read responses, and which HTTP
 * status reaches AmazonClientException on failures. The split and error tests go through the
 * ObsStandIn server that StandInSupport starts; the builder and parser tests run in isolation.
 */
package com.pingan.radosgw.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pingan.radosgw.sdk.common.util.json.JSONObject;
import com.pingan.radosgw.sdk.service.Pfop;
import com.pingan.radosgw.sdk.service.RadosgwService;
import com.pingan.radosgw.sdk.service.RadosgwServiceFactory;
import com.pingan.radosgw.sdk.service.request.MutilpartUploadFileRequest;
import com.pingan.radosgw.sdk.service.request.MutilpartUploadNotifier;
import com.pingan.radosgw.sdk.service.response.CommonSaxParser;
import com.pingan.radosgw.sdk.service.response.DefaultSaxParser;
import com.pingan.radosgw.sdk.service.response.SaxHandler;
import com.pingan.radosgw.sdk.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.ObjectListing;

// the rules under the calls: key validation, the multipart split, Pfop, response parsing, error paths
public class RulesTest extends StandInSupport {

	@Test
	public void validateKeyAcceptsPathsAndRefusesTheRest() throws Exception {
		// Accepted keys include spaces inside the file name, non-ASCII characters and a dot in a
		// directory name.
		for (String key : Arrays.asList("a", "dir/sub-1/file name.txt", "目录/文件.txt", "d.v/x")) {
			CommonUtil.validateKey(key);
		}
		char[] longKey = new char[1024];
		Arrays.fill(longKey, 'k');
		char[] longDir = new char[513];
		Arrays.fill(longDir, 'd');
		// Each refused case breaks one rule: null or empty, a trailing space, a leading or
		// trailing slash, an empty path segment, a directory starting with an underscore or
		// holding a space, a 1024-character key, or a 513-character directory segment.
		for (String key : Arrays.asList(null, "", "k ", "/k", "k/", "a//b", "_dir/k", "di r/k", new String(longKey), new String(longDir) + "/k")) {
			try {
				CommonUtil.validateKey(key);
				fail(key);
			} catch (AmazonClientException expected) {
			}
		}
	}

	/**
	 * Reports how many parts putObjectMultipart plans for a file of fileSize bytes. setLength
	 * makes the file that long, and checkpoints are off so no saved state affects the split. The
	 * notifier records the totalSize of its call and then throws, which stops the upload; that
	 * failure must come back as AmazonClientException. If the notifier is never called, the result
	 * is 0.
	 */
	private static int partsOf(long fileSize, long partSize) throws Exception {
		File file = File.createTempFile("split", ".bin");
		file.deleteOnExit();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(fileSize);
		raf.close();
		MutilpartUploadFileRequest request = new MutilpartUploadFileRequest();
		request.setBucket(newBucket());
		request.setKey("split");
		request.setUploadFile(file.getPath());
		request.setEnableCheckpoint(false);
		request.setPartSize(partSize);
		final int[] total = new int[1];
		request.setUploadNotifier(new MutilpartUploadNotifier() {
			public void notifyUpload(String key, STAGE stage, int totalSize, int doneSize) {
				total[0] = totalSize;
				throw new IllegalStateException("stop after the split");
			}
		});
		try {
			service().putObjectMultipart(request);
			fail();
		} catch (AmazonClientException expected) {
		}
		return total[0];
	}

	@Test
	public void multipartSplitHasAFiveMegabyteFloorAndARemainderPart() throws Exception {
		long mb = 1024 * 1024;
		// A part size of 1 byte is raised to 5 MB, so 5 MB + 1 byte splits into a full part and a
		// 1-byte remainder. 10 MB splits evenly into 2 parts, 12 MB into 5 + 5 + 2, and 3 bytes
		// into a single part.
		assertEquals(2, partsOf(5 * mb + 1, 1));
		assertEquals(2, partsOf(10 * mb, 5 * mb));
		assertEquals(3, partsOf(12 * mb, 5 * mb));
		assertEquals(1, partsOf(3, 5 * mb));
	}

	@Test
	public void pfopBuildsAndParsesOps() throws Exception {
		Pfop pfop = Pfop.create(Pfop.SourceType.IMAGE).setSrcBucket("b").setSrcKey("k").addOp("thumb/w/10", "b", "t.png").addOp("imageslim");
		Map<String, String> params = pfop.build();
		assertEquals("image", params.get("sourceType"));
		// Ops are joined with |, and an op with a target carries ;saveas/ plus the Base64 of
		// bucket:key. No force or notifyURL entry appears while those are unset.
		assertEquals("thumb/w/10;saveas/" + Base64.encodeBase64String("b:t.png".getBytes()) + "|imageslim", params.get("fops"));
		assertFalse(params.containsKey("force") || params.containsKey("notifyURL"));
		params = pfop.setForce(true).build(true);
		assertEquals("1", params.get("force"));
		assertEquals("b", params.get("srcBucket"));
		assertEquals("k", params.get("srcKey"));

		// The trailing | leaves an empty segment that parsing skips, so two ops remain; the op
		// without a target reports no saveas.
		List<Pfop.OpData> ops = Pfop.parseOps(params.get("fops") + "|");
		assertEquals(2, ops.size());
		assertEquals("t.png", ops.get(0).getSaveKey());
		assertFalse(ops.get(1).isHasSaveas());

		String noColon = Base64.encodeBase64String("bk".getBytes());
		// Refused in turn: an unknown op prefix, a second part that is not saveas, an empty
		// saveas, a saveas whose decoded text has no colon, and an op with three ;-separated
		// parts.
		for (String bad : Arrays.asList("resize/10", "thumb/1;other/x", "thumb/1;saveas/", "thumb/1;saveas/" + noColon, "thumb/1;a;b")) {
			try {
				Pfop.parseOps(bad);
				fail(bad);
			} catch (AmazonClientException expected) {
			}
		}
		for (String badType : Arrays.asList("audio", null)) {
			try {
				Pfop.create(badType);
				fail();
			} catch (AmazonClientException expected) {
			}
		}
		try {
			// A media request with a source but no op is refused when it is built.
			Pfop.create("media").setSrcBucket("b").setSrcKey("k").build();
			fail();
		} catch (AmazonClientException expected) {
		}
		try {
			Pfop.create("media").setNotifyUrl("not a url");
			fail();
		} catch (AmazonClientException expected) {
		}
	}

	/**
	 * Feeds the XML string to a new SAX parser and returns the same handler, so the caller can
	 * read its results in one expression.
	 */
	private static <T extends DefaultHandler> T parse(String xml, T handler) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler;
	}

	@Test
	public void xmlAndJsonResponsesAreRead() throws Exception {
		String xml = "<ListBucketResult><Name>b</Name><Prefix>p/</Prefix><MaxKeys>2</MaxKeys><IsTruncated>true</IsTruncated>"
				+ "<Contents><Key>p/1</Key><ETag>\"e1\"</ETag><Size>3</Size></Contents><Contents><Key>p/2</Key><Size>4</Size></Contents>"
				+ "<CommonPrefixes><Prefix>p/q/</Prefix></CommonPrefixes></ListBucketResult>";
		ObjectListing listing = parse(xml, new SaxHandler()).getObjectListing();
		assertEquals("b", listing.getBucketName());
		assertEquals(2, listing.getMaxKeys());
		// The XML has no NextMarker, yet with IsTruncated true the listing gives the last key,
		// p/2, as the next marker; the ETag keeps its quotes.
		assertEquals("p/2", listing.getNextMarker());
		assertEquals("\"e1\"", listing.getObjectSummaries().get(0).getObjectMetadata().getETag());
		assertEquals(Arrays.asList("p/q/"), listing.getCommonPrefixes());
		// Declaring /r/x a list type puts both x elements into one list under x.
		DefaultSaxParser leaves = new DefaultSaxParser().addElementType("/r/x", DefaultSaxParser.ELEMENT_TYPE_LIST);
		assertEquals("{x=[{x=1}, {x=2}]}", parse("<r><x>1</x><x>2</x></r>", leaves).getXmlData().toString());

		CommonSaxParser result = parse("<InitiateMultipartUploadResult><Bucket>b</Bucket><Key>k</Key><UploadId>u</UploadId></InitiateMultipartUploadResult>",
				new CommonSaxParser(Arrays.asList("InitiateMultipartUploadResult"), Arrays.asList("UploadId")));
		assertEquals("InitiateMultipartUploadResult", result.getRootElementName());
		assertEquals("{UploadId=u}", result.getElements().toString());
		// An Error root is accepted when it is listed, so a caller can tell a failed answer by its
		// root name and read its Message.
		result = parse("<Error><Code>InvalidPart</Code><Message>bad part</Message></Error>",
				new CommonSaxParser(Arrays.asList("CompleteMultipartUploadResult", "Error"), Arrays.asList("Message")));
		assertEquals("Error", result.getRootElementName());
		assertEquals("bad part", result.getElements().get("Message"));

		JSONObject json = new JSONObject("{\"usage\":{\"rgw.main\":{\"size_kb\":2}},\"keys\":[{\"access_key\":\"a\"}],\"status\":\"OK\"}");
		// Absent keys give null from get, getJSONObject and getJSONArray rather than an exception.
		// A key holding a dot, such as rgw.main, is read as one name.
		assertNull(json.get("missing"));
		assertNull(json.getJSONObject("missing"));
		assertNull(json.getJSONArray("missing"));
		assertEquals(2, json.getJSONObject("usage").getJSONObject("rgw.main").getLong("size_kb"));
		assertEquals("a", json.getJSONArray("keys").getJSONObject(0).getString("access_key"));
		assertEquals("OK", String.valueOf(json.get("status")));
	}

	@Test
	public void errorsCarryTheServiceStatus() throws Exception {
		RadosgwService s3 = service();
		try {
			// The bucket does not exist, so the upload fails with 404.
			s3.putObject("no-such-bucket", "k", new ByteArrayInputStream(new byte[1]));
			fail();
		} catch (AmazonClientException e) {
			assertEquals(404, e.getStatusCode());
		}
		String bucket = newBucket();
		// Both clients point at the same server. One signs with the wrong secret and the other
		// sends an access key that no user has; either way the 403 message carries the service's
		// error code.
		RadosgwService wrongSecret = RadosgwServiceFactory.getFromConfigObject(config(endpoint, ACCESS_KEY, "wrong", false));
		RadosgwService unknownKey = RadosgwServiceFactory.getFromConfigObject(config(endpoint, "nobody", SECRET_KEY, false));
		for (RadosgwService denied : Arrays.asList(wrongSecret, unknownKey)) {
			try {
				denied.putObject(bucket, "k", new ByteArrayInputStream(new byte[1]));
				fail();
			} catch (AmazonClientException e) {
				assertEquals(403, e.getStatusCode());
				assertTrue(e.getMessage(), e.getMessage().contains("SignatureDoesNotMatch") || e.getMessage().contains("InvalidAccessKeyId"));
			}
		}
		try {
			// resize/ is not among the prefixes accepted by Extras.parseOps, and Pfop.parseOps
			// refuses it in the test above; the call here fails with 400.
			s3.pfop(Pfop.create("media").setSrcBucket(bucket).setSrcKey("k").addOp("resize/10"));
			fail();
		} catch (AmazonClientException e) {
			assertEquals(400, e.getStatusCode());
		}
	}
}
