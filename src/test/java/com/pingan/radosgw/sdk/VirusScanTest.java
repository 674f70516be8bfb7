/*
 * Sends uploads through MVSClient to the scan service named in rgwsdk.properties, which is the
 * ObsStandIn server. It checks a clean upload, a body holding the EICAR test string, and a wrong
 * password. Extras.virusScan answers all three with HTTP 200 and puts 406 or 403 in
 * responseData.statuscode; the test expects that number as the exception's status code.
 */
package com.pingan.radosgw.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.pingan.radosgw.sdk.common.MVSClient;
import com.pingan.radosgw.sdk.service.request.VirusScanRequest;
import com.pingan.radosgw.sdk.service.response.PutObjectMVSResponseHandler;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.PutObjectResult;

// upload through the virus-scan service named in rgwsdk.properties
public class VirusScanTest extends StandInSupport {
	static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	private static PutObjectResult scan(String content) throws AmazonClientException {
		return MVSClient.instance().putObject(new VirusScanRequest(new ByteArrayInputStream(content.getBytes()), new HashMap<String, String>()),
				new PutObjectMVSResponseHandler());
	}

	@Test
	public void cleanFilesPassVirusesAndBadCredentialsFail() throws Exception {
		PutObjectResult result = scan("a clean document");
		assertEquals(DigestUtils.md5Hex("a clean document"), result.getETag());
		assertNotNull(result.getDate());
		try {
			scan(EICAR);
			fail();
		} catch (AmazonClientException e) {
			assertEquals(406, e.getStatusCode());
		}
		// This changes the password the server expects, not the client's. finally restores it so
		// later tests on the shared server still pass the scan check.
		server.setScanCredentials("vuser", "another-password");
		try {
			scan("a clean document");
			fail();
		} catch (AmazonClientException e) {
			assertEquals(403, e.getStatusCode());
		} finally {
			server.setScanCredentials("vuser", "vpassword");
		}
	}
}
