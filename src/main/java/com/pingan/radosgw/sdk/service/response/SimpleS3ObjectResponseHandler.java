/*
 * Wraps the response body stream and the HTTP status code in an S3Object, without reading any
 * metadata from the headers. releaseConnection registers the object and its request with the
 * shared AutoReleaser.
 */
package com.pingan.radosgw.sdk.service.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;
import com.pingan.radosgw.sdk.service.conn.AutoReleaser;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.S3Object;
import bralalix.org.apache.http.HttpResponse;
import bralalix.org.apache.http.client.methods.HttpRequestBase;

public class SimpleS3ObjectResponseHandler extends ResponseHandler<S3Object> {
	@Override
	public S3Object handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException {
		S3Object object = new S3Object(getResponseInputStream(response));
		object.setStatusCode(response.getStatusLine().getStatusCode());

		return object;
	}

	@Override
	protected void releaseConnection(S3Object s3Object, HttpRequestBase httpRequest) {
		// The object holds the response stream, so its request is registered alongside it in the
		// AutoReleaser singleton.
		AutoReleaser.getInstance().registerS3Object(s3Object, httpRequest);
	}
}
