/*
 * Describes one request to the gateway through abstract accessors for method, path, query
 * parameters, headers and body, plus a separately stored path used for signing. Content length and
 * content type are both read from the header map that a subclass supplies.
 */
package com.pingan.radosgw.sdk.common.request;

import java.io.InputStream;
import java.util.Map;

public abstract class RGWRequest {
	private String resourcePathForSign;
	
	public abstract String getHttpMethod();
    public abstract String getResourcePath();
    
    public void setResourcePath(String resourcePath) {
    	throw new RuntimeException("not implemented yet!");
    }
    public void setResourcePathForSign(String resourcePathForSign) {
    	this.resourcePathForSign = resourcePathForSign;
    }
    public String getResourcePathForSign() {
    	return resourcePathForSign;
    }
    
    public abstract Map<String,String> getParameters();
    public abstract Map<String,String> getHeaders();
    public abstract InputStream getInputStream();
    
    /**
     * A missing header and a header of "0" both give -1, so an empty body looks the same as an
     * unknown length. Any other value goes to Long.parseLong, which throws NumberFormatException
     * on non-numeric text.
     */
    public long getContentLength() {
    	String cStr = getHeaders().get("Content-Length");
    	if(cStr == null || "0".equals(cStr)) {
    		return -1;
    	}
    	return Long.parseLong(cStr);
    }
    public String getContentType() {
    	return getHeaders().get("Content-Type");
    }
}
