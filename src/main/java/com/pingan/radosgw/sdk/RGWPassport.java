package com.pingan.radosgw.sdk;

import com.pingan.radosgw.sdk.config.ObsClientConfig;

public class RGWPassport {
	private String endPoint;
	private String accessKey;
	private String secretKey;
	private String userAgent;

	public RGWPassport(ObsClientConfig config) {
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
		if (!(o instanceof RGWPassport)) {
			return false;
		}
		RGWPassport p = (RGWPassport) o;
		return toString().equals(p.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return endPoint + "|" + accessKey + "|" + secretKey + "|" + userAgent;
	}
}
