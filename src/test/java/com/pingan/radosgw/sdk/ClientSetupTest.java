/*
 * Checks the ways a RadosgwService can be configured and how each choice changes the requests it
 * sends. Clients from the default config, a classpath properties file, a file on disk and the base
 * class all write to the same bucket. Virtual-hosted clients move the bucket into the host name.
 * The last config flag decides whether slashes in keys travel as path segments or percent-encoded.
 * Request traces are captured with printed and searched for the op line of each call.
 */
package com.pingan.radosgw.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pingan.radosgw.sdk.service.AmazonS3;
import com.pingan.radosgw.sdk.service.AmazonS3Factory;
import com.pingan.radosgw.sdk.service.RadosgwService;
import com.pingan.radosgw.sdk.service.RadosgwServiceFactory;
import com.pingan.radosgw.sdk.service.request.ListObjectsRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.ObjectListing;
import bralalix.com.amazonaws.services.s3.model.ObjectMetadata;

// a client from each kind of config, virtual-hosted buckets, keys as paths, tracing
public class ClientSetupTest extends StandInSupport {

	@Test
	public void clientFromEachConfigSource() throws Exception {
		String bucket = newBucket();
		// Copies the classpath rgwsdk.properties into a temporary file, so the File overload reads
		// the same settings from disk.
		File conf = tempFile(".properties", FileUtils.readFileToByteArray(new File(getClass().getResource("/rgwsdk.properties").toURI())));
		RadosgwService[] services = { RadosgwServiceFactory.getFromDefault(), RadosgwServiceFactory.getFromConfigFile("rgwsdk.properties"),
				RadosgwServiceFactory.getFromConfigFile(conf), service() };
		for (int i = 0; i < services.length; i++) {
			// Each client writes a one-byte object whose byte is its index, so k3 holding 3 proves
			// the fourth client works. Reading it through AmazonS3 built from the file proves that
			// factory too.
			services[i].putObject(bucket, "k" + i, new ByteArrayInputStream(new byte[] { (byte) i }));
		}
		AmazonS3 s3 = AmazonS3Factory.getFromConfigFile(conf);
		assertArrayEquals(new byte[] { 3 }, read(s3.getObject(bucket, "k3").getObjectContent()));

		try {
			// A missing properties file, whether given by resource name or by File, is reported as
			// AmazonClientException.
			RadosgwServiceFactory.getFromConfigFile("no-such.properties");
			fail();
		} catch (AmazonClientException expected) {
		}
		try {
			RadosgwServiceFactory.getFromConfigFile(new File("no-such.properties"));
			fail();
		} catch (AmazonClientException expected) {
		}
	}

	@Test
	public void virtualHostedBucketTravelsInTheHostName() throws Exception {
		admin().createBucket(ADMIN, "vhost1");
		String port = endpoint.substring(endpoint.lastIndexOf(':'));
		RadosgwService vhost = RadosgwServiceFactory.getFromConfigObject(
				config("http://" + DOMAIN + port, ACCESS_KEY, SECRET_KEY, false), DOMAIN + port);
		vhost.putObject("vhost1", "dir/v.txt", new ByteArrayInputStream("hosted".getBytes()));
		assertEquals("hosted", readString(vhost.getObject("vhost1", "dir/v.txt").getObjectContent()));
		// A path-style client reads the same object, so both addressing styles reach one store.
		assertEquals("hosted", readString(service().getObject("vhost1", "dir/v.txt").getObjectContent()));

		// the built-in domain: the bucket becomes part of the host of a signed URL
		RadosgwService builtIn = RadosgwServiceFactory.getFromConfigObject(config("http://pinganyun.com", ACCESS_KEY, SECRET_KEY, false), null);
		assertTrue(builtIn.getSignedUrl("vhost1", "a.txt").startsWith("http://vhost1.pinganyun.com/a.txt?"));
	}

	@Test
	public void representPathInKeySendsRealPathSegments() throws Exception {
		final String bucket = newBucket();
		// the same passport first without the flag, then with it
		final RadosgwService flat = service();
		final RadosgwService paths = RadosgwServiceFactory.getFromConfigObject(config(endpoint, ACCESS_KEY, SECRET_KEY, true));
		String trace = printed(new Callable<Object>() {
			public Object call() throws Exception {
				paths.putObject(bucket, "a/b/c.txt", new ByteArrayInputStream("deep".getBytes()));
				return flat.putObject(bucket, "a/b/d.txt", new ByteArrayInputStream("flat".getBytes()));
			}
		});
		// The trace lines have two spaces after PUT and a trailing space, which the expected
		// strings reproduce. With the flag the slashes stay raw; without it they are sent as %2F.
		assertTrue(trace, trace.contains("op: PUT  /" + bucket + "/a/b/c.txt "));
		assertTrue(trace, trace.contains("op: PUT  /" + bucket + "/a%2Fb%2Fd.txt "));
		assertEquals("deep", readString(paths.getObject(bucket, "a/b/c.txt").getObjectContent()));

		// Both keys are listed under a/b/, so the two encodings store the same key names.
		ListObjectsRequest list = new ListObjectsRequest(bucket);
		list.setPrefix("a/b/");
		ObjectListing listing = paths.listObjects(list);
		assertEquals(2, listing.getObjectSummaries().size());

		// and with the bucket in the host name
		admin().createBucket(ADMIN, "vhost2");
		String port = endpoint.substring(endpoint.lastIndexOf(':'));
		final RadosgwService vhostPaths = RadosgwServiceFactory.getFromConfigObject(
				config("http://" + DOMAIN + port, ACCESS_KEY, SECRET_KEY, true), DOMAIN + port);
		trace = printed(new Callable<Object>() {
			public Object call() throws Exception {
				return vhostPaths.putObject("vhost2", "a/b/e.txt", new ByteArrayInputStream("hosted".getBytes()));
			}
		});
		// With the bucket in the host name, the path holds only the key.
		assertTrue(trace, trace.contains("op: PUT  /a/b/e.txt "));
		assertEquals("hosted", readString(paths.getObject("vhost2", "a/b/e.txt").getObjectContent()));
	}

	@Test
	public void debugConfigPrintsTheTraceOfEachCall() throws Exception {
		final String bucket = newBucket();
		String trace = printed(new Callable<Object>() {
			public Object call() throws Exception {
				return service().putObject(bucket, "traced", new ByteArrayInputStream(new byte[1]), new ObjectMetadata());
			}
		});
		// The client from service() prints a trace for each call, made of a header, the op line
		// and the finished event.
		assertTrue(trace, trace.contains("^^request trace:"));
		assertTrue(trace, trace.contains("op: PUT  /" + bucket + "/traced"));
		assertTrue(trace, trace.contains("event: http finished"));
	}
}
