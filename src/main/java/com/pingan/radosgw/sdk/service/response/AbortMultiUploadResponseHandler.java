/*
 * Turns a successful abort-multipart-upload response into its header map and adds the Date header
 * as epoch milliseconds under the key DateFormated. It then tries to close the response body,
 * whether or not parsing succeeded.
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
import bralalix.org.apache.http.HttpResponse;

/**
 * 
 * 将返回的响应头转化为Map
 *
 */
public class AbortMultiUploadResponseHandler extends ResponseHandler<Map<String, String>> {

    @Override
    protected Map<String, String> handleSuccess(RGWRequest request,
            HttpResponse response) throws AmazonClientException {
        try {
            Map<String, String> m = this.getResponseHeaders(response);
            // SimpleDateFormat is built per call because instances are not thread-safe; Locale.US
            // keeps English day and month names as HTTP dates use them, and the GMT zone makes the
            // parse yield the right instant.
            SimpleDateFormat httpTimeFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            httpTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The parsed Date becomes a decimal string of milliseconds since the epoch; a
            // malformed value raises ParseException, which is rethrown as AmazonClientException.
            m.put("DateFormated", "" + httpTimeFormat.parse(m.get("Date")).getTime());
            return m;
        } catch (ParseException e) {
            throw new AmazonClientException("abort multipart upload failed", e);
        } finally {
			// Runs on success and failure alike, and a close error thrown here replaces any
			// pending result or earlier exception.
			try {
				if (response.getEntity() != null) {
					IOUtils.closeRequestInputStream(response.getEntity().getContent());
				}
			} catch (Exception e) {
				throw new AmazonClientException("can not close response stream");
			}
		}
    }
    

}
