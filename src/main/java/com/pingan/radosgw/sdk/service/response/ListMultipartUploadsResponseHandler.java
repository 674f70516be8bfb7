/*
 * Parses a successful list-multipart-uploads response by streaming the body through
 * ListMultipartUploadsSaxParser. That parser yields a flat map of top-level fields plus a list of
 * per-upload maps. convertResult then copies those entries into a MultipartUploadListing of
 * MultipartUpload items. Any failure while parsing or converting is wrapped as
 * AmazonClientException, and the body stream is closed in the finally block.
 */
package com.pingan.radosgw.sdk.service.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;
import com.pingan.radosgw.sdk.util.CommonUtil;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.MultipartUpload;
import bralalix.com.amazonaws.services.s3.model.MultipartUploadListing;
import bralalix.org.apache.http.HttpResponse;

public class ListMultipartUploadsResponseHandler extends ResponseHandler<MultipartUploadListing>  {
    
	@Override
    protected MultipartUploadListing handleSuccess(RGWRequest request,
            HttpResponse response) throws AmazonClientException {
        // create the default parser
        try {
	        SAXParserFactory dbf = SAXParserFactory.newInstance();
	        // do not resolve external entities
	        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        SAXParser db = dbf.newSAXParser();
	        // The stream is parsed directly rather than read into a string first, so closing it is
	        // left to the finally block.
	        InputStream is = getResponseInputStream(response);
	        // create the input source from the xml data
	        InputSource inputSource = new InputSource(is);
	        ListMultipartUploadsSaxParser parser = new ListMultipartUploadsSaxParser();
	        db.parse(inputSource, parser);
	
	        return convertResult(parser.getResult());
        } catch (Exception e) {
            throw new AmazonClientException("parse response xml failed", e);
        }
		finally {
			// closeQuietly suppresses IOException from close; an error from getContent is rethrown
			// and replaces any pending result or exception.
			if (response.getEntity() != null) {
				try {
					IOUtils.closeQuietly(response.getEntity().getContent());
				} catch (Exception ex) {
					throw new AmazonClientException("close response reader failed", ex);
				}
			}
		}
    }
    
	/**
	 * 面向用户的接口应该返回一个pojo
	 * @param result
	 * @return
	 */
	private MultipartUploadListing convertResult(Map<String, Object> result) {
		MultipartUploadListing listing = new MultipartUploadListing();
		// Each field is copied only when its element appeared, so absent ones keep the listing's
		// defaults.
		if (result.containsKey("Bucket")) {
			listing.setBucketName((String) result.get("Bucket"));
		}
		if (result.containsKey("NextKeyMarker")) {
			listing.setNextKeyMarker((String)result.get("NextKeyMarker"));
		}
		if (result.containsKey("NextUploadIdMarker")) {
			listing.setNextUploadIdMarker((String)result.get("NextUploadIdMarker"));
		}
		if (result.containsKey("IsTruncated")) {
			// Only the exact text true counts as truncated; True or any other value gives false.
			listing.setTruncated("true".equals(result.get("IsTruncated")));
		}
		// The parser's default constructor always seeds an Upload list, so the key is present, and
		// an empty list leaves the listing's uploads unset.
		if (result.containsKey("Upload")) {
			@SuppressWarnings("unchecked")
			List<Map<String, String>> uploadMaps = (List<Map<String, String>>) result.get("Upload");
			if (uploadMaps.size() > 0) {
				List<MultipartUpload> uploads = new LinkedList<MultipartUpload>();
				for (Map<String, String> uploadMap : uploadMaps) {
					uploads.add(convertMultipartUpload(uploadMap));
				}
				listing.setMultipartUploads(uploads);
			}
		}
		return listing;
	}

	private MultipartUpload convertMultipartUpload(Map<String, String> map) {
		MultipartUpload multipartUpload = new MultipartUpload();
		multipartUpload.setKey(map.get("Key"));
		multipartUpload.setUploadId(map.get("UploadId"));
		// A missing Initiated element passes null to CommonUtil.parseIsoDateTime.
		multipartUpload.setInitiated(CommonUtil.parseIsoDateTime(map.get("Initiated")));
		return multipartUpload;
	}
}
