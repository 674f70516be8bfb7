/*
 * Collects what RGWSigner needs to sign one request: the HTTP method, the request path, an
 * optional response-content-disposition value and a map of headers. The bucket is carried along,
 * but RGWSigner does not read it. The header setters skip null values, so absent headers stay out
 * of the map.
 */
package com.pingan.radosgw.sdk.common.auth;

import java.util.HashMap;
import java.util.Map;

public class AuthSignData {
    private String                   requestPath;
    private String                   requestMethod;
    private String                   responseContentDisposition;
    private Map<String, String>      signData    = new HashMap<String, String>();
    private String                   bucket;

    /**
     * Stores the given map itself, not a copy, so later setter calls write into the caller's map.
     */
    public AuthSignData(String requestMethod, String requestPath, Map<String, String> signData) {
        this.requestMethod = requestMethod;
        this.requestPath = requestPath;
        this.signData = signData;
    }
    public AuthSignData() {
    }

    public void setContentType(String contentType){
        if (contentType != null) {
            signData.put("Content-Type", contentType);
        }
    }

    public void setContentMD5(String contentMD5) {
        if (contentMD5 != null) {
            signData.put("Content-MD5", contentMD5);
        }
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * The key is stored unchanged, but RGWSigner signs only keys that start with "x-amz-" after
     * lower-casing, so the caller must include that prefix.
     */
    public void addXAmzMeta(String key, String value) {
        if (key != null && value != null) {
            signData.put(key, value);
        }
    }

    public String getResponseContentDisposition() {
        return responseContentDisposition;
    }

    /**
     * A null or empty value leaves the previous value in place; a set value is appended to the
     * signed path as a response-content-disposition query.
     */
    public void setResponseContentDisposition(String responseContentDisposition) {
        if (responseContentDisposition != null && !responseContentDisposition.isEmpty()) {
            this.responseContentDisposition = responseContentDisposition;
        }
    }

    public Map<String, String> getSignData() {
        return signData;
    }
    public String getBucket() {
        return bucket;
    }
    public void setBucket(String bucket) {
        this.bucket = bucket;
    }
}
