/*
 * Builds a PutObjectResult from an upload response's headers. The result takes the ETag header as
 * it is and the Date header parsed in the RFC 1123 layout in GMT, and the response body is closed
 * in a finally block. releaseConnection is overridden with an empty body, so this handler adds no
 * release step of its own.
 */
package com.pingan.radosgw.sdk.service.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;
import com.pingan.radosgw.sdk.common.util.IOUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.PutObjectResult;
import bralalix.org.apache.http.HttpResponse;
import bralalix.org.apache.http.client.methods.HttpRequestBase;

public class PutObjectResultResponseHandler extends ResponseHandler<PutObjectResult> {

    @Override
    public PutObjectResult handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException {

        try {

            PutObjectResult result = new PutObjectResult();
            Map<String, String> headers = getResponseHeaders(response);
            result.setETag(headers.get("ETag"));

            // Locale.US keeps the English abbreviations parseable on any default locale; only a
            // ParseException from this parse is wrapped as a result failure.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            result.setDate(format.parse(headers.get("Date")));

            return result;
        } catch (ParseException e) {
            throw new AmazonClientException("parse to PutObjectResult failed", e);
        } finally {
            try {
                // Any exception raised while reaching or closing the body is thrown from finally
                // and replaces the result or an earlier exception.
                IOUtils.closeRequestInputStream(response.getEntity().getContent());
            } catch (Exception e) {
                throw new AmazonClientException("can not close response stream");
            }
        }
    }

	@Override
	protected void releaseConnection(PutObjectResult putObjectResult, HttpRequestBase httpRequest) {
	}
}
