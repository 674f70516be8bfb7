/*
 * Builds a CopyObjectResult from the headers of a copy-object response. An application/xml
 * Content-Type is treated as a server-side failure. Otherwise Transfer-Encoding, Content-Type and
 * the parsed HTTP Date header are copied into the result.
 */
package com.pingan.radosgw.sdk.service.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.CopyObjectResult;
import bralalix.org.apache.http.HttpResponse;

/**
 * 将返回结果转化为CopyResult
 *
 */
public class CopyObjectResultResponseHandler extends ResponseHandler<CopyObjectResult> {
    @Override
    public CopyObjectResult handleSuccess(RGWRequest request,
            HttpResponse response) throws AmazonClientException {
        try
        {
            CopyObjectResult result = new CopyObjectResult();
            Map<String, String> m = this.getResponseHeaders(response);
            String contentType = m.get("Content-Type");
            // Only an exact application/xml value is raised as failure with code 500; a value with
            // a parameter such as a charset suffix does not match and passes through.
            if (contentType.equals("application/xml")) {
                throw new AmazonClientException(500,"copying object fail due to internal server error!");
            }
            result.setTransferEncode(m.get("Transfer-Encoding"));
            result.setContentType(contentType);
            SimpleDateFormat httpTimeFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            httpTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Parsed in GMT with an English locale; a malformed Date header raises ParseException,
            // which the catch below rethrows as AmazonClientException.
            result.setDate(httpTimeFormat.parse(m.get("Date")) );
            return result;
        } 
        catch(ParseException e)
        {
            throw new AmazonClientException("parse to PutObjectResult failed",e);
        }
    }
    

}
