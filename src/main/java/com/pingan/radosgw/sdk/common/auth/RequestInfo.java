/*
 * Plain holder for one request's bucket, three forms of its URI (to sign, with bucket, without
 * bucket) and the UriMatchResult found for it. It has only getters, setters and a toString that
 * prints every field, showing matchResult through its own toString.
 */
package com.pingan.radosgw.sdk.common.auth;

public class RequestInfo {
	private String bucket;
	private String uriToSign;
	private String uriWithBucket;
	private String uriWithoutBucket;
	private UriMatchResult matchResult;
	public String getBucket() {
		return bucket;
	}
	public void setBucket(String bucket) {
		this.bucket = bucket;
	}
	public String getUriToSign() {
		return uriToSign;
	}
	public void setUriToSign(String uriToSign) {
		this.uriToSign = uriToSign;
	}
	public String getUriWithBucket() {
		return uriWithBucket;
	}
	public void setUriWithBucket(String uriWithBucket) {
		this.uriWithBucket = uriWithBucket;
	}
	public String getUriWithoutBucket() {
		return uriWithoutBucket;
	}
	public void setUriWithoutBucket(String uriWithoutBucket) {
		this.uriWithoutBucket = uriWithoutBucket;
	}
	public UriMatchResult getMatchResult() {
		return matchResult;
	}
	public void setMatchResult(UriMatchResult matchResult) {
		this.matchResult = matchResult;
	}
	@Override
	public String toString() {
		return "bucket: "+bucket+", uriToSign: "+uriToSign+", uriWithBucket: "+uriWithBucket+", uriWithoutBucket: "+uriWithoutBucket+", matchResult: "+matchResult;
	}
}
