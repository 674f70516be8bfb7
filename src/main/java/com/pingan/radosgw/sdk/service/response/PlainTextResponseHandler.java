/*
 * Returns the whole response body as a String using the inherited readResponseAsString, with no
 * parsing or checks of its own.
 */
package com.pingan.radosgw.sdk.service.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.org.apache.http.HttpResponse;

public class PlainTextResponseHandler extends ResponseHandler<String> {

	@Override
	public String handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException {
		return readResponseAsString(response);
	}

}
