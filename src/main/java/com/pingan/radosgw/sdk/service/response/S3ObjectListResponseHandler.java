/*
 * Parses an XML object-listing response into a list of S3Object entries that carry no content.
 * handleSuccess builds a DOM parser with external entity resolution and entity expansion turned
 * off, and any failure is wrapped in an AmazonClientException. parse takes the bucket name once
 * from the first Name element. It then turns each Contents element into an object with that
 * bucket, its key and three metadata values. The metadata values stay as the raw text of the XML.
 */
package com.pingan.radosgw.sdk.service.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;
import com.pingan.radosgw.sdk.common.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.S3Object;
import bralalix.org.apache.http.HttpResponse;

public class S3ObjectListResponseHandler extends ResponseHandler<List<S3Object>> {

	@Override
	public List<S3Object> handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities from the response document
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(getResponseInputStream(response));

			// Exceptions raised inside parse, such as a missing Name element, are also caught
			// below and reported as a failed XML parse.
			return parse(doc);
		} catch (Exception e) {
			throw new AmazonClientException("parse response xml failed", e);
		}
	}

	public List<S3Object> parse(Document doc) {

		String bucketName = getBucketName(doc);
		List<S3Object> result = new ArrayList<S3Object>();
		// Contents elements are matched anywhere in the document, in document order, and the
		// result keeps that order.
		NodeList objectNodes = doc.getElementsByTagName("Contents");
		if (objectNodes == null) {
			return result;
		}
		for (int i = 0; i < objectNodes.getLength(); i++) {
			result.add(parseToObject(bucketName, objectNodes.item(i)));
		}
		return result;
	}

	private S3Object parseToObject(String bucketName, Node node) {

		S3Object object = new S3Object();
		object.setBucketName(bucketName);
		object.setKey(XmlUtil.getChildNodeValue(node, "Key"));
		// LastModified, ETag and Size are stored under the header-style names Last-Modified, ETag
		// and Content-Length, still as strings.
		object.getObjectMetadata().addMetaData("Last-Modified", XmlUtil.getChildNodeValue(node, "LastModified"));
		object.getObjectMetadata().addMetaData("ETag", XmlUtil.getChildNodeValue(node, "ETag"));
		object.getObjectMetadata().addMetaData("Content-Length", XmlUtil.getChildNodeValue(node, "Size"));
		return object;
	}

	private String getBucketName(Document doc) {
		// The first Name element in document order wins; if there is none, item(0) is null and the
		// next line throws NullPointerException.
		NodeList nameNodes = doc.getElementsByTagName("Name");
		return nameNodes.item(0).getTextContent();
	}
}
