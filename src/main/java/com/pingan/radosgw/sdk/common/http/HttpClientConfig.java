/*
 * Supplies the connection timeout and the maximum connection count from the rgwsdk.properties
 * classpath resource, loaded once at construction. It falls back to 30000 ms and 30 when the file,
 * the key or a valid number is missing.
 */
package com.pingan.radosgw.sdk.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HttpClientConfig {
	/**
	 * rgwsdk配置文件的内容，读取失败时为null
	 */
	private Properties props;
	public HttpClientConfig(){
		props = loadProperties();
	}
	
	private Properties loadProperties(){
		InputStream ins = this.getClass().getClassLoader().getResourceAsStream(HTTP_CONFIG_FILE);
		Properties props = new Properties(); 
		try {
			props.load(ins);
			return props;
		} catch (Exception e) {
			// A missing resource makes load throw, so props stays null and both getters return
			// their defaults.
			return null;
		}finally{
			try {
				if(ins != null){
					ins.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	private static final String HTTP_CONFIG_FILE = "rgwsdk.properties";
	private static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
	private static final int DEFAULT_MAX_CONNECTIONS = 30;
	
	public int getConnTimeout() {
		if(props != null && props.getProperty("connection_timeout") != null && !props.getProperty("connection_timeout").isEmpty()){
			try {
				// A non-numeric value such as "30s" throws NumberFormatException, which is
				// swallowed so the default applies. Zero or negative numbers are returned as
				// given.
				return Integer.parseInt(props.getProperty("connection_timeout"));
			} catch (Exception e) {
			}
		}
		
		return DEFAULT_CONNECTION_TIMEOUT;
	}
	public int getMaxConnections() {
		
		// Same rules as getConnTimeout: a missing, empty or unparsable max_connections value gives
		// 30.
		if(props != null && props.getProperty("max_connections") != null && !props.getProperty("max_connections").isEmpty()){
			try {
				return Integer.parseInt(props.getProperty("max_connections"));
			} catch (Exception e) {
			}
		}
		return DEFAULT_MAX_CONNECTIONS;
	}
	
	
}
