/*
 * Builds an RGWPassport from a properties file, taken either from the classpath or from a given
 * File, reading the endpoint, access id, security id and a system name that becomes the user
 * agent. The classpath file rgwsdk.properties backs a lazily loaded static default. Any failure
 * while loading is rethrown as AmazonClientException whose message names the source.
 */
package com.pingan.radosgw.sdk.util;

import com.pingan.radosgw.sdk.RGWPassport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import bralalix.com.amazonaws.AmazonClientException;

public class RGWConfigWrapper {
	
	private static final String DEFAULT_SYSCONFIG_FILE_PATH = "rgwsdk.properties";
	private static final String ACCESS_ID_KEY = "access_id";
	private static final String SECURITY_ID_KEY = "security_id";
	private static final String END_POINT_KEY = "rgw_addr";
	private static final String SYSTEM_NAME =  "system_name";
	private static final String VERSION = "obs-sdk-sla" + "-0.0.1";
	
	private static RGWPassport defaultPassport;
	
	public static RGWPassport loadDefault() throws AmazonClientException{
		// The passport is cached only after a successful load; a failure throws and leaves the
		// field null, so the next call tries again.
		if(defaultPassport == null){
			defaultPassport = loadPropertiesFile(DEFAULT_SYSCONFIG_FILE_PATH);
		}
		return defaultPassport;
	}
	
	public static RGWPassport loadPropertiesFile(String propFilePath) throws AmazonClientException{
		InputStream is = null;
		try {
			is = RGWConfigWrapper.class.getClassLoader().getResourceAsStream(propFilePath);
			Properties prop = new Properties();
			// A missing resource gives a null stream, which load rejects, so that case also ends
			// in the catch below.
			prop.load(is);
			return new RGWPassport(prop.getProperty(END_POINT_KEY), prop.getProperty(ACCESS_ID_KEY), prop.getProperty(SECURITY_ID_KEY),getUserAgent(prop.getProperty(SYSTEM_NAME)));
		} catch (Exception ex) {
			throw new AmazonClientException("load rgw configuration file " + propFilePath +" failed!");
		} finally {
			closeStream(is);
		}
	}
	
	public static RGWPassport loadConfigFile(File confFile) throws AmazonClientException{
		InputStream is = null;
		try {
			is = new FileInputStream(confFile);
			Properties prop = new Properties();
			prop.load(is);
			return new RGWPassport(prop.getProperty(END_POINT_KEY), prop.getProperty(ACCESS_ID_KEY), prop.getProperty(SECURITY_ID_KEY),getUserAgent(prop.getProperty(SYSTEM_NAME)));
		} catch (Exception ex) {
			throw new AmazonClientException("load rgw configuration file "+ confFile.getAbsolutePath() +" failed!");
		} finally {
			closeStream(is);
		}
	}
	
	public static String getUserAgent(String systemName){
		// A missing system_name key yields the text null before the version, for example null
		// obs-sdk-sla-0.0.1.
		return systemName+" "+VERSION;
	}
	
	private static void closeStream(InputStream is) {
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
