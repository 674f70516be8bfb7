/*
 * Drives the object-store client from the command line. The three arguments feed both an anonymous
 * ObsClientConfig for the service client and an RGWPassport for the admin client, and the admin
 * client creates the bucket before any object call. Payloads go up as UTF-8 byte streams and come
 * back as UTF-8 text. A client exception ends the run with its status code and message, and the
 * service client is closed in every case.
 */
import com.pingan.radosgw.sdk.RGWPassport;
import com.pingan.radosgw.sdk.admin.RadosgwAdminServiceFactory;
import com.pingan.radosgw.sdk.config.ObsClientConfig;
import com.pingan.radosgw.sdk.service.RadosgwService;
import com.pingan.radosgw.sdk.service.RadosgwServiceFactory;
import com.pingan.radosgw.sdk.service.request.ListObjectsRequest;

import java.io.ByteArrayInputStream;

import org.apache.commons.io.IOUtils;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.S3Object;

// Puts two objects, lists them, reads one back, prints a signed URL, deletes them.
// Usage: java -cp <classpath> example/Example.java <endpoint> <access key> <secret key>
public class Example {
	public static void main(final String[] args) throws Exception {
		String bucket = "example-bucket";
		// args is final so the anonymous config can read it, and each getter reads its argument
		// only when the factory calls it.
		RadosgwService s3 = RadosgwServiceFactory.getFromConfigObject(new ObsClientConfig() {
			public String getObsUrl() { return args[0]; }
			public String getObsAccessKey() { return args[1]; }
			public String getObsSecret() { return args[2]; }
			public String getUserAgent() { return "example"; }
		});
		try {
			// the bucket belongs to the stand-in's admin user
			RadosgwAdminServiceFactory.get(new RGWPassport(args[0], args[1], args[2])).createBucket("admin", bucket);
			s3.putObject(bucket, "notes/hello.txt", new ByteArrayInputStream("hello, object store".getBytes("UTF-8")));
			s3.putObject(bucket, "notes/second.txt", new ByteArrayInputStream("a second object".getBytes("UTF-8")));
			for (S3Object object : s3.listObjects(new ListObjectsRequest(bucket)).getObjectSummaries()) {
				System.out.println("listed: " + object.getKey());
			}
			S3Object hello = s3.getObject(bucket, "notes/hello.txt");
			System.out.println("read back: " + IOUtils.toString(hello.getObjectContent(), "UTF-8"));
			// Closed once the text is read; when the object holds a ContentStream, this close also
			// passes the object to AutoReleaser.releaseConnFor.
			hello.getObjectContent().close();
			System.out.println("signed URL: " + s3.getSignedUrl(bucket, "notes/hello.txt", null, 600));
			s3.deleteObject(bucket, "notes/hello.txt");
			s3.deleteObject(bucket, "notes/second.txt");
			// Counts the summaries of a fresh listing, so it prints 0 when the bucket held only
			// these two objects.
			System.out.println("deleted, objects left: " + s3.listObjects(new ListObjectsRequest(bucket)).getObjectSummaries().size());
		} catch (AmazonClientException e) {
			System.out.println("failed with status " + e.getStatusCode() + ": " + e.getMessage());
		} finally {
			s3.close();
		}
	}
}
