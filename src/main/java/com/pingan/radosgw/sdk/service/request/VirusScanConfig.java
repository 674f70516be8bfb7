/*
 * Reads the virus-scan service URL and credentials from the classpath file rgwsdk.properties. It
 * exposes them through a lazily built shared instance. Each getter returns null when its key is
 * missing.
 */
package com.pingan.radosgw.sdk.service.request;

import com.pingan.radosgw.sdk.common.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import bralalix.com.amazonaws.AmazonClientException;

/**
 * Description : 防病毒系统接口配置类
 */
public class VirusScanConfig {

	/**
	 * Volatile so that the double-checked lock in instance() never hands out a half-built object.
	 */
	private static volatile VirusScanConfig instance;

	private Properties props = new Properties();

	/**
	 * The first call loads the file once under the class lock; a failed load throws and leaves the
	 * field null, so the next call tries again.
	 */
	public static VirusScanConfig instance() throws AmazonClientException {
		if (instance == null) {
			synchronized (VirusScanConfig.class) {
				if (instance == null) {
					instance = new VirusScanConfig();
				}
			}
		}
		return instance;

	}

	/**
	 * Public, so direct construction reloads the file and bypasses the shared instance. An
	 * IOException becomes AmazonClientException, and the stream is closed on both paths.
	 */
	public VirusScanConfig() throws AmazonClientException {
		InputStream ins = VirusScanConfig.class.getClassLoader().getResourceAsStream("rgwsdk.properties");
		try {
			props.load(ins);
		} catch (IOException e) {
			throw new AmazonClientException("read rgwsdk.properties failed", e);
		} finally {
			IOUtils.closeRequestInputStream(ins);
		}
	}

	public String getVirusScanServiceUrl() {
		return props.getProperty("virus.scan.service.url");
	}

	public String getVUser() {
		return props.getProperty("virus.scan.vuser");
	}

	public String getPassword() {

		return props.getProperty("virus.scan.vpassword");
	}
}
