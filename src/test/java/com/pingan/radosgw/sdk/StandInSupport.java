/*
 * Sets up the shared fixture for the SDK tests and provides the helpers they use. The server, its
 * endpoint and its credentials live in static fields, so every subclass in the JVM talks to one
 * server and sees the users and buckets earlier tests made. Subclasses build clients with
 * service() or config(), make buckets with newBucket(), and use the file and stream helpers for
 * fixtures and results.
 */
package com.pingan.radosgw.sdk;

import com.pingan.radosgw.sdk.admin.RadosgwAdminServiceFactory;
import com.pingan.radosgw.sdk.admin.service.RGWAdminServiceFacade;
import com.pingan.radosgw.sdk.config.ObsClientConfig;
import com.pingan.radosgw.sdk.service.RadosgwService;
import com.pingan.radosgw.sdk.service.RadosgwServiceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;

import obsstub.ObsStandIn;

/**
 * Starts the stand-in (stubs/) once per test JVM on a free loopback port, and writes the
 * rgwsdk.properties that the SDK reads from the classpath to point at it.
 */
public abstract class StandInSupport {
	/**
	 * The credentials the server is built with. service() signs with them, and RulesTest changes
	 * one at a time to provoke 403.
	 */
	public static final String ADMIN = "admin";
	public static final String ACCESS_KEY = "admin-access-key";
	public static final String SECRET_KEY = "admin-secret-key";
	public static final String DOMAIN = "obs.test";

	protected static ObsStandIn server;
	protected static String endpoint;

	@BeforeClass
	public static synchronized void startStandIn() throws Exception {
		// Each test class runs this @BeforeClass. The static field and synchronized make only the
		// first call start the server, and later classes reuse it.
		if (server != null) {
			return;
		}
		// Port 0 lets the server pick a free port, which getPort reads back. vuser and vpassword
		// are the scan credentials and must match the properties written below.
		server = new ObsStandIn(0, ADMIN, ACCESS_KEY, SECRET_KEY, "vuser", "vpassword");
		server.setDomain(DOMAIN);
		server.start();
		endpoint = "http://127.0.0.1:" + server.getPort();
		// The file goes to the root of the test classpath, resolved from this class's own
		// location.
		File props = new File(StandInSupport.class.getResource("/").toURI().getPath(), "rgwsdk.properties");
		FileUtils.writeStringToFile(props, "rgw_addr=" + endpoint + "\naccess_id=" + ACCESS_KEY + "\nsecurity_id=" + SECRET_KEY
				+ "\nsystem_name=sdk-test\nvirus.scan.service.url=" + endpoint + "\nvirus.scan.vuser=vuser\nvirus.scan.vpassword=vpassword\n", "UTF-8");
	}

	protected static ObsClientConfig config(final String url, final String accessKey, final String secret, final boolean pathInKey) {
		return new ObsClientConfig() {
			public String getObsUrl() {
				return url;
			}

			public String getObsAccessKey() {
				return accessKey;
			}

			public String getObsSecret() {
				return secret;
			}

			public String getUserAgent() {
				return "sdk-test";
			}

			public boolean isRepresentPathInKey() {
				return pathInKey;
			}
		};
	}

	protected static RadosgwService service() throws Exception {
		return RadosgwServiceFactory.getFromConfigObject(config(endpoint, ACCESS_KEY, SECRET_KEY, false));
	}

	protected static RGWAdminServiceFacade admin() throws Exception {
		return RadosgwAdminServiceFactory.get(new RGWPassport(endpoint, ACCESS_KEY, SECRET_KEY));
	}

	/** a new bucket of the admin user */
	protected static String newBucket() throws Exception {
		// b plus the first 8 characters of a random UUID gives a lowercase name unlikely to clash
		// with buckets made earlier on the shared server.
		String bucket = "b" + UUID.randomUUID().toString().substring(0, 8);
		admin().createBucket(ADMIN, bucket);
		return bucket;
	}

	protected static File tempFile(String suffix, byte[] data) throws Exception {
		File file = File.createTempFile("sdk", suffix);
		file.deleteOnExit();
		OutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/**
	 * Closes the stream even when reading fails.
	 */
	protected static byte[] read(InputStream in) throws Exception {
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}

	protected static String readString(InputStream in) throws Exception {
		return new String(read(in), "UTF-8");
	}

	/** what the call prints on System.out */
	protected static String printed(Callable<Object> call) throws Exception {
		// System.out is swapped for a capturing stream and restored in finally, so a call that
		// throws still leaves the output as it was. Because System.out is process-wide, prints
		// from other threads during the call are captured as well.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			call.call();
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}
}
