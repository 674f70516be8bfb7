/*
 * Converts a successful list-objects XML body into an ObjectListing in two stages.
 * DefaultSaxParser first turns the document into nested maps, with Contents and CommonPrefixes
 * registered as lists under a ListBucketResult or root element. castListing then copies known
 * fields into the listing and builds one S3Object per Contents entry. Object attributes are
 * carried as string metadata, not typed fields.
 */
package com.pingan.radosgw.sdk.service.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.ObjectListing;
import bralalix.com.amazonaws.services.s3.model.S3Object;
import bralalix.org.apache.http.HttpResponse;

public class ListObjsResponseHandler extends ResponseHandler<ObjectListing> {
	
	@Override
	protected ObjectListing handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException {
		// create the default parser
		SAXParserFactory dbf = SAXParserFactory.newInstance();
		String xml = this.readResponseAsString(response);
		try {
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser db = dbf.newSAXParser();
			StringReader sr = new StringReader(xml);

			// create the input source from the xml data
			InputSource inputSource = new InputSource(sr);

			// parse the data
			DefaultSaxParser parser = new DefaultSaxParser();
			// Both root names are registered so either form reads the same way; without list
			// registration a single Contents would be a map, not a one-item list, and the casts in
			// castListing would fail.
			parser.addElementType("/ListBucketResult/Contents", DefaultSaxParser.ELEMENT_TYPE_LIST);
			parser.addElementType("/root/Contents", DefaultSaxParser.ELEMENT_TYPE_LIST);
			parser.addElementType("/ListBucketResult/CommonPrefixes", DefaultSaxParser.ELEMENT_TYPE_LIST);
			parser.addElementType("/root/CommonPrefixes", DefaultSaxParser.ELEMENT_TYPE_LIST);
			db.parse(inputSource, parser);
			
			return this.castListing(parser.getXmlData());
		} catch (Exception e) {
			throw new AmazonClientException("parse response xml failed", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	ObjectListing castListing(Map<String, Object> xmlData) {
		ObjectListing listing = new ObjectListing();
		listing.setBucketName((String) xmlData.get("Name"));
		listing.setDelimiter((String) xmlData.get("Delimiter"));
		listing.setEncodingType((String) xmlData.get("EncodingType"));
		listing.setMarker((String) xmlData.get("Marker"));
		// An absent or empty MaxKeys keeps the default; a non-numeric value throws
		// NumberFormatException, which handleSuccess wraps.
		if (xmlData.get("MaxKeys") != null && ((String) xmlData.get("MaxKeys")).length() > 0) {
			listing.setMaxKeys(Integer.parseInt((String) xmlData.get("MaxKeys")));
		}
		listing.setTruncated("true".equals(xmlData.get("IsTruncated")));
		listing.setPrefix((String) xmlData.get("Prefix"));
		// Each CommonPrefixes map contributes its Prefix text, e.g. two CommonPrefixes elements
		// give two prefixes in document order.
		if (xmlData.get("CommonPrefixes") != null) {
			List<String> commonPrefixes = new ArrayList<String>();
			for (Map<String, Object> commonPrefix : (List<Map<String, Object>>) xmlData.get("CommonPrefixes")) {
				commonPrefixes.add((String) commonPrefix.get("Prefix"));
			}
			listing.setCommonPrefixes(commonPrefixes);
		}
		List<Map<String, Object>> objects = (List<Map<String, Object>>) xmlData.get("Contents");
		if (xmlData.get("NextMarker") != null && ((String) xmlData.get("NextMarker")).length() > 0) {
			listing.setNextMarker((String) xmlData.get("NextMarker"));
		}

		// A truncated response without NextMarker uses the last object's Key, e.g. keys a, b, c
		// give next marker c.
		if (listing.isTruncated() && listing.getNextMarker() == null && objects != null && !objects.isEmpty()) {
			Map<String, Object> stringObjectMap = objects.get(objects.size() - 1);
			listing.setNextMarker((String) stringObjectMap.get("Key"));
		}
		if (objects != null) {
			for (Map<String, Object> obj : objects) {
				S3Object s3Object = new S3Object();
				s3Object.setKey((String) obj.get("Key"));
				// Attributes are stored as raw strings under these metadata names, and absent
				// elements give null values.
				s3Object.getObjectMetadata().addMetaData("ETag", (String) obj.get("ETag"));
				s3Object.getObjectMetadata().addMetaData("Last-Modified", (String) obj.get("LastModified"));
				s3Object.getObjectMetadata().addMetaData("Size", (String) obj.get("Size"));
				s3Object.getObjectMetadata().addMetaData("StorageClass", (String) obj.get("StorageClass"));
				listing.addObject(s3Object);
			}
		}
		return listing;
	}

}
