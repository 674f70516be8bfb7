/*
 * Supplies a client's gateway URL, access key, secret and user agent; isRepresentPathInKey returns
 * false unless overridden.
 */
package com.pingan.radosgw.sdk.config;

public abstract class ObsClientConfig {
	
	public abstract String getObsUrl();
	
	public abstract String getObsAccessKey();
	
	public abstract String getObsSecret();
		
	public abstract String getUserAgent();
	
	public boolean isRepresentPathInKey() {
		return false;
	}
}
