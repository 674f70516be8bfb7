/*
 * Reads a JSON response body and turns it into a PutObjectResult. The top-level "status" must
 * equal "SUCCESS". Otherwise the "statuscode" and "message" inside "responseData" become an
 * AmazonClientException. On success, makePutObjectResult takes "eTag" and "Date" from
 * "responseData" and parses the date in the layout that Date.toString produces.
 */
package com.pingan.radosgw.sdk.service.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;
import com.pingan.radosgw.sdk.common.util.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.PutObjectResult;
import bralalix.org.apache.http.HttpResponse;

public class PutObjectMVSResponseHandler extends ResponseHandler<PutObjectResult> {

	private static final String MVS_RESPONSE_STATUS_SUCCESS = "SUCCESS";

	@Override
	protected PutObjectResult handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException {

		try {

			String responseString = readResponseAsString(response);

			JSONObject jsonObject = new JSONObject(responseString);

			// responseData is read before the status check because both the error branch and the
			// success branch need it.
			JSONObject childObject = jsonObject.getJSONObject("responseData");

			if (!MVS_RESPONSE_STATUS_SUCCESS.equals(jsonObject.getString("status"))) {
				// statuscode arrives as text; if it is not numeric, Integer.valueOf throws, and
				// the generic catch below reports that as a parse failure.
				throw new AmazonClientException(Integer.valueOf(childObject.getString("statuscode")), childObject
						.getString("message"));
			}

			return makePutObjectResult(childObject);
		} catch (AmazonClientException e) {
			// Client exceptions, including the status error above, are wrapped once more, so the
			// status code and message sit on the cause.
			throw new AmazonClientException(e);
		} catch (Exception e) {
			throw new AmazonClientException("parse to PutObjectResult failed", e);
		}
	}

	private PutObjectResult makePutObjectResult(JSONObject childObject) throws AmazonClientException {

		try {

			PutObjectResult result = new PutObjectResult();

			result.setETag(childObject.getString("eTag"));

			result.setDate(parse(childObject.getString("Date")));

			return result;

		} catch (ParseException e) {
			throw new AmazonClientException("parse to PutObjectResult failed", e);
		}
	}

	public Date parse(String dateString) throws ParseException {

		// A new formatter is created for each call because SimpleDateFormat is not thread-safe.
		// Locale.US keeps the English day and month names parseable on any default locale.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

		return simpleDateFormat.parse(dateString);
	}

}
