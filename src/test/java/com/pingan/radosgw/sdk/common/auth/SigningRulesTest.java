/*
 * Checks the two inputs to request signing, with no server involved. One is the canonical string
 * RGWSigner builds from the method, headers and resource. The other is the resource path
 * UriRegxEntityHelper picks from a method, a URI, the bucket placement and the request parameters.
 * Expected strings are written out in full, so a change to ordering, header filtering or parameter
 * selection shows up.
 */
package com.pingan.radosgw.sdk.common.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import bralalix.com.amazonaws.AmazonClientException;

// the rules every signed request rests on: RGWSigner's canonical string and the URI chosen for signing
public class SigningRulesTest {

	@Test
	public void canonicalStringOrdersHeadersAndAddsTheResource() {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("X-Amz-Meta-B", "2");
		headers.put("Content-Type", "text/plain");
		headers.put("User-Agent", "ignored");
		headers.put("x-amz-meta-a", "1");
		headers.put("Date", "Thu, 10 Dec 2026 16:00:00 GMT");
		AuthSignData data = new AuthSignData("PUT", "/b/k", headers);
		// Reading the expected string: the method, an empty Content-MD5, Content-Type, Date, then
		// the x-amz- headers lowercased and sorted, then the resource. User-Agent is left out.
		assertEquals("PUT\n\ntext/plain\nThu, 10 Dec 2026 16:00:00 GMT\nx-amz-meta-a:1\nx-amz-meta-b:2\n/b/k",
				new RGWSigner().makeS3CanonicalString(data));

		// x-amz-date stands in for Date, and a content disposition joins the resource
		headers = new HashMap<String, String>();
		headers.put("x-amz-date", "now");
		headers.put("Date", "then");
		headers.put("Content-MD5", "md5==");
		data = new AuthSignData("GET", "/b/k", headers);
		data.setResponseContentDisposition("inline");
		// The two empty lines after md5== are the missing Content-Type and a Date line left empty
		// because x-amz-date is present.
		assertEquals("GET\nmd5==\n\n\nx-amz-date:now\n/b/k?response-content-disposition=inline", new RGWSigner().makeS3CanonicalString(data));
	}

	private static String uriToSign(String method, String uri, boolean bucketInUri, String bucket, String... params) throws AmazonClientException {
		// The cast passes the strings as the getter's varargs array rather than as a single
		// element.
		return new UriRegxEntityHelper().parseRequest(method, uri, bucketInUri, bucket, new RequestParamGetter((Object[]) params)).getUriToSign();
	}

	@Test
	public void uriToSignKeepsSubResourcesAndSignParams() throws Exception {
		assertEquals("/b/k?uploads", uriToSign("POST", "/b/k?uploads", true, null));
		// Sub-resources come out sorted by name, partNumber before uploadId, whatever their order
		// in the query; max-keys below is dropped.
		assertEquals("/b/k?partNumber=2&uploadId=u1", uriToSign("PUT", "/b/k?uploadId=u1&partNumber=2", true, null));
		assertEquals("/b/k?uploadId=u1", uriToSign("POST", "/b/k?uploadId=u1", true, null));
		assertEquals("/b/k", uriToSign("PUT", "/b/k", true, null, "max-keys", "5"));
		assertEquals("/b?acl", uriToSign("GET", "/b?acl", true, null));
		// Of the pfop parameters, fops is dropped and the others are kept unescaped, as the space
		// in "a b" shows. deleteByCK below likewise puts bucket before convertedKey.
		assertEquals("/pfop?bucket=b&oriObjectKey=a b&transedObjectKey=t",
				uriToSign("GET", "/pfop", true, null, "bucket", "b", "oriObjectKey", "a b", "transedObjectKey", "t", "fops", "avthumb/mp4"));
		assertEquals("/pfop/record?persistentId=p1", uriToSign("GET", "/pfop/record", true, null, "persistentId", "p1"));
		assertEquals("/deleteByCK?bucket=b&convertedKey=c", uriToSign("DELETE", "/deleteByCK", true, null, "convertedKey", "c", "bucket", "b"));
		// a getter made empty takes the query's parameters
		assertEquals("/pfop/record?persistentId=p1",
				new UriRegxEntityHelper().parseRequest("GET", "/pfop/record?persistentId=p1", true, null, new RequestParamGetter()).getUriToSign());
	}

	@Test
	public void bucketOutOfTheUriIsPutBackForSigning() throws Exception {
		// When the bucket is outside the URI it is put back as the first path segment, or after
		// /avinfo for media info.
		assertEquals("/b/k", uriToSign("GET", "/k", false, "b"));
		assertEquals("/b", uriToSign("GET", "/", false, "b"));
		assertEquals("/b/k/imageView/1/w/10", uriToSign("GET", "/k/imageView/1/w/10", false, "b"));
		assertEquals("/avinfo/b/k", uriToSign("GET", "/avinfo/k", false, "b"));
		// constants after the bucket count when the best match is chosen
		assertEquals("/b/imageInfo/uncompressDownload", uriToSign("GET", "/imageInfo/uncompressDownload", false, "b", "x", "1"));
		// A null getter still lets the bucket be read from the path.
		assertEquals("b", new UriRegxEntityHelper().parseRequest("GET", "/b/k", true, null, null).getBucket());
	}

	@Test
	public void anUnknownUriIsRefused() {
		try {
			uriToSign("GET", "/a/b/c/d/e", true, null);
			fail();
		} catch (AmazonClientException e) {
			assertEquals(404, e.getStatusCode());
		}
	}
}
