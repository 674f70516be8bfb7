/*
 * Immutable access key and secret key pair, one entry of UserInfo's key list.
 */
package com.pingan.radosgw.sdk.admin.dto;

public class AccessKey {
	private String accessKey;
	private String secretKey;

	public AccessKey(String accessKey, String secretKey) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}
}
