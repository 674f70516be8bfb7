/*
 * Copies every named response header into an ObjectMetadata. A header whose name starts with
 * "x-amz-meta-" is also stored as user metadata with that prefix removed, so "x-amz-meta-owner"
 * becomes "owner". The prefix match is case-sensitive.
 */
package com.pingan.radosgw.sdk.service.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;

import java.util.Map;

import bralalix.com.amazonaws.services.s3.model.ObjectMetadata;
import bralalix.org.apache.http.HttpResponse;

public class ObjectMetadataResponseHandler extends ResponseHandler<ObjectMetadata> {

	@Override
	public ObjectMetadata handleSuccess(RGWRequest request, HttpResponse response) {
		ObjectMetadata metadata = new ObjectMetadata();
		Map<String, String> headers = getResponseHeaders(response);

		for (String filed : headers.keySet()) {

			// Null or empty header names are skipped and stored nowhere.
			if ((filed == null) || filed.isEmpty()) {
				continue;
			}

			if (filed.startsWith("x-amz-meta-")) {
				String userKey = filed.replaceFirst("x-amz-meta-", "");
				metadata.getUserMetadata().put(userKey, headers.get(filed));
			}

			// Prefixed headers reach this line too, so they appear in both maps.
			metadata.getMetadata().put(filed, headers.get(filed));
		}

		return metadata;
	}

}
