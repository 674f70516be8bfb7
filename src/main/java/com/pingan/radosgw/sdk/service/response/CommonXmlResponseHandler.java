/*
 * Reads a successful response body into a string and parses it with a CommonSaxParser configured
 * with the root and child element names held here. It returns the root name and collected element
 * texts as a CommonXmlParseResult. The same two lists are handed to a new parser on every call,
 * and any parser setup or parse failure is wrapped in AmazonClientException.
 */
package com.pingan.radosgw.sdk.service.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.org.apache.http.HttpResponse;

public class CommonXmlResponseHandler extends
        ResponseHandler<CommonXmlParseResult> {

    /**
     * xml的根节点名称
     */
    private List<String> rootEleNames = new ArrayList<String>();
    /**
     * 要解析的子节点。根节点如果存在子节点，只解析此处指定的子节点
     */
    private List<String> eleNames = new ArrayList<String>();

    public CommonXmlResponseHandler() {

    }

    /**
     * Stores the given lists directly, so later changes by the caller affect later parses, and
     * null lists reach the parser unchanged.
     */
    public CommonXmlResponseHandler(List<String> rootEleNames,
            List<String> eleNames) {
        this.rootEleNames = rootEleNames;
        this.eleNames = eleNames;
    }

    @Override
    protected CommonXmlParseResult handleSuccess(RGWRequest request,
            HttpResponse response) throws AmazonClientException {
        // create the default parser
        SAXParserFactory dbf = SAXParserFactory.newInstance();
        // The body is read before the try block, so a failure while reading is not caught by the
        // catch below and is not reported as a parse failure.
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
            CommonSaxParser parser = new CommonSaxParser(rootEleNames, eleNames);
            db.parse(inputSource, parser);

            return new CommonXmlParseResult(parser.getRootElementName(),
                    parser.getElements());
        } catch (Exception e) {
            throw new AmazonClientException("parse response xml failed", e);
        }
    }
}
