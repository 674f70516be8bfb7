/*
 * Describes replacing a bucket's access-control list: a PUT on the bucket's acl subresource whose
 * body is the ACL serialised to XML once, in the constructor. The stored bytes back both the body
 * stream and the content length, so the two always agree.
 */
package com.pingan.radosgw.sdk.admin.request.impl;

import com.pingan.radosgw.sdk.admin.request.RGWAdminRequest;
import com.pingan.radosgw.sdk.common.http.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.AccessControlList;
import bralalix.com.amazonaws.services.s3.model.transform.AclXmlFactory;

public class SetBucketACLRequest extends RGWAdminRequest {
	private String bucket;
	private byte[] aclXmlBytes;
	/**
	 * Stays empty; the acl marker travels in the resource path instead.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	
	public SetBucketACLRequest(String bucket, AccessControlList acl) throws AmazonClientException {
		this.bucket = bucket;
		// Because serialisation happens here, a failure shows up at construction as
		// AmazonClientException, not when the request is sent.
		this.aclXmlBytes = new AclXmlFactory().convertToXmlByteArray(acl);
	}

	@Override
	public String getHttpMethod() {
		return HttpMethod.PUT.toString();
	}

	@Override
	public String getResourcePath() {
		return String.format("/%s?acl", bucket);
	}

	@Override
	public Map<String, String> getParameters() {
		return this.params;
	}
	
	@Override
	public InputStream getInputStream() {
		// Each call returns a new stream positioned at the start of the same bytes.
		return new ByteArrayInputStream(aclXmlBytes);
	}

	@Override
	public long getContentLength() {
		return aclXmlBytes.length;
	}
	
	@Override
	public String getContentType() {
		return "text/plain";
	}
}
