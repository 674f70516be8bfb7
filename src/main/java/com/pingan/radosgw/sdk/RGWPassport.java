/*
 * Bundles the endpoint, access key, secret key and optional user agent that identify a client, and
 * compares passports by all four.
 */
package com.pingan.radosgw.sdk;

import com.pingan.radosgw.sdk.config.ObsClientConfig;

import java.util.Arrays;
import java.util.List;

public class RGWPassport {
	private String endPoint;
	private String accessKey;
	private String secretKey;
	private String userAgent;

	public RGWPassport(ObsClientConfig config) {
		// Reads the four config getters once, so later values from the config don't reach this
		// passport.
		this(config.getObsUrl(), config.getObsAccessKey(), config.getObsSecret(), config.getUserAgent());
	}

	public RGWPassport(String endPoint, String accessKey, String secretKey) {
		this(endPoint, accessKey, secretKey, null);
	}

	public RGWPassport(String endPoint, String accessKey, String secretKey, String userAgent) {
		this.endPoint = endPoint;
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.userAgent = userAgent;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getUserAgent() {
		return userAgent;
	}

	@Override
	public boolean equals(Object o) {
		// Fields are compared as lists, where nulls compare equal. A three-argument passport (user
		// agent null) is not equal to one built from the same three strings plus "example".
		return o instanceof RGWPassport && fields().equals(((RGWPassport) o).fields());
	}

	@Override
	public int hashCode() {
		return fields().hashCode();
	}

	private List<String> fields() {
		return Arrays.asList(endPoint, accessKey, secretKey, userAgent);
	}
}
