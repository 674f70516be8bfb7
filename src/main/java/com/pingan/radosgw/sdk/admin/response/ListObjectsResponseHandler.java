/*
 * Turns an object-listing XML reply into an ObjectListing. The whole body is first read into a
 * string, then streamed through a SAX parser whose SaxHandler collects the entries and builds the
 * listing. Parser setup and parse failures become AmazonClientException; the body is read before
 * the try, so failures there propagate as they were thrown.
 */
package com.pingan.radosgw.sdk.admin.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;
import com.pingan.radosgw.sdk.service.response.SaxHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.ObjectListing;
import bralalix.org.apache.http.HttpResponse;

public class ListObjectsResponseHandler extends ResponseHandler<ObjectListing>{
	@Override
	protected ObjectListing handleSuccess(RGWRequest request, HttpResponse response)  throws AmazonClientException {
		SAXParserFactory dbf = SAXParserFactory.newInstance();
		   String  xml =readResponseAsString(response);
			try {
				// reject DOCTYPE declarations to block external entities
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				SAXParser db = dbf.newSAXParser();
				
				StringReader sr = new StringReader(xml);
				InputSource is = new InputSource(sr);
				
				SaxHandler handler = new SaxHandler();
			    // The handler builds its state during parse, so getObjectListing is read only
			    // after parse returns; a new handler is created for each response.
			    db.parse(is, handler);
				return handler.getObjectListing();
			} catch (Exception e) {
				throw new AmazonClientException("parse response xml failed", e);
			}
	}
	
	
	
	
	
}
