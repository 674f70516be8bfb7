/*
 * Checks a response that carries no result value and returns null when the status is below 300.
 */
package com.pingan.radosgw.sdk.service.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.org.apache.http.HttpResponse;
import bralalix.org.apache.http.StatusLine;

public class VoidResponseHandler extends ResponseHandler<Void> {

  @Override
  protected Void handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException {
    StatusLine statusLine = response.getStatusLine();
    // Any status of 300 or above, such as 304 or 404, becomes an AmazonClientException with the
    // code and reason phrase, while 200 or 204 passes.
    if (statusLine.getStatusCode() >= 300) {
      throw new AmazonClientException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
    }

    return null;
  }

}
