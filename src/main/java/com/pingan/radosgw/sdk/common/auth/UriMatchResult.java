/*
 * Mutable record of how a request compared with one URI pattern: whether the method and the URI
 * matched, two match counts, and the UriRegxEntity that was compared. It computes nothing itself;
 * values are set through the setters and printed by toString. RequestInfo carries one as its
 * matchResult.
 */
package com.pingan.radosgw.sdk.common.auth;

public class UriMatchResult {
	private boolean methodMatch;
	private boolean uriMatch;
	private int constantMatchCount;
	private int paramMatchCount;
	private UriRegxEntity uriRegxEntity;
	public boolean isMethodMatch() {
		return methodMatch;
	}
	public void setMethodMatch(boolean methodMatch) {
		this.methodMatch = methodMatch;
	}
	public boolean isUriMatch() {
		return uriMatch;
	}
	public void setUriMatch(boolean uriMatch) {
		this.uriMatch = uriMatch;
	}
	public int getConstantMatchCount() {
		return constantMatchCount;
	}
	public void setConstantMatchCount(int constantMatchCount) {
		this.constantMatchCount = constantMatchCount;
	}
	public int getParamMatchCount() {
		return paramMatchCount;
	}
	public void setParamMatchCount(int paramMatchCount) {
		this.paramMatchCount = paramMatchCount;
	}
	public UriRegxEntity getUriRegxEntity() {
		return uriRegxEntity;
	}
	public void setUriRegxEntity(UriRegxEntity uriRegxEntity) {
		this.uriRegxEntity = uriRegxEntity;
	}
	@Override
	public String toString() {
		return "methodMatch: "+methodMatch+", uriMatch: "+uriMatch+", constantMatchCount: "+constantMatchCount+", paramMatchCount: "+paramMatchCount+", uriRegxEntity: " + uriRegxEntity;
	}
}
