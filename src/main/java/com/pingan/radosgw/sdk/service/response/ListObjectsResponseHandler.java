/*
 * Reads a successful list-objects response into a string and parses it with SaxHandler, returning
 * the ObjectListing that handler builds. Parser setup and parse failures are wrapped in
 * AmazonClientException.
 */
package com.pingan.radosgw.sdk.service.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.ObjectListing;
import bralalix.org.apache.http.HttpResponse;

public class ListObjectsResponseHandler extends ResponseHandler<ObjectListing> {
    
    @Override
    protected ObjectListing handleSuccess(RGWRequest request,
            HttpResponse response) throws AmazonClientException {
        // create the default parser
        SAXParserFactory dbf = SAXParserFactory.newInstance();
        // Read before the try block, so a failure here is not caught below as a parse failure.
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
            SaxHandler handler = new SaxHandler();
            db.parse(inputSource, handler);
        
            // The listing is exactly what SaxHandler accumulated during the parse; nothing is
            // added here.
            return handler.getObjectListing();
        } catch (Exception e) {
            throw new AmazonClientException("parse response xml failed", e);
        }
    }
    

}
