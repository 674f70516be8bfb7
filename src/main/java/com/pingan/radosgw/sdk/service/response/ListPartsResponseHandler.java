/*
 * Turns the XML body of a list-parts response into a PartListing. handleSuccess builds a SAX
 * parser that does not resolve external entities and feeds it the response stream with a
 * ListPartsResultSaxParser as the content handler. convertResult then copies the collected
 * key/value map onto a new PartListing, and convertPartSummarie builds one PartSummary for each
 * part entry. Any parsing or conversion failure is wrapped in an AmazonClientException, and the
 * response body is closed afterwards whether or not parsing succeeded.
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
import bralalix.com.amazonaws.services.s3.model.PartListing;
import bralalix.com.amazonaws.services.s3.model.PartSummary;
import bralalix.org.apache.http.HttpResponse;

public class ListPartsResponseHandler extends ResponseHandler<PartListing> {

    @Override
    protected PartListing handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException {
        try {
            SAXParserFactory dbf = SAXParserFactory.newInstance();
            // do not resolve external entities from the response document
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser db = dbf.newSAXParser();

            InputStream is = getResponseInputStream(response);
            InputSource inputSource = new InputSource(is);

            ListPartsResultSaxParser parser = new ListPartsResultSaxParser();

            // The handler gathers values while the document is parsed, so getResult is read only
            // after parse returns.
            db.parse(inputSource, parser);
            return convertResult(parser.getResult());
        } catch (Exception e) {
            // This catch also receives NumberFormatException from convertResult, so a malformed
            // number is reported as a failed XML parse.
            throw new AmazonClientException("parse response xml failed", e);
        } finally {
            // This runs on both the success path and the failure path; an exception thrown from
            // this block replaces the returned listing or the earlier exception.
            if (response.getEntity() != null) {
                try {
                    IOUtils.closeQuietly(response.getEntity().getContent());
                } catch (Exception e) {
                    throw new AmazonClientException("close response reader failed", e);
                }
            }
        }
    }

    private PartListing convertResult(Map<String, Object> result) {
        PartListing listing = new PartListing();

        // Each top-level field is set only when its element was present, so absent ones keep the
        // PartListing defaults.
        if (result.containsKey("Bucket")) {
            listing.setBucketName((String) result.get("Bucket"));
        }
        if (result.containsKey("Key")) {
            listing.setKey((String) result.get("Key"));
        }

        if (result.containsKey("NextPartNumberMarker")) {
            // The marker text must be a plain decimal integer, or parsing fails.
            listing.setNextPartNumberMarker(Integer.parseInt((String) result.get("NextPartNumberMarker")));
        }

        // 是否截取,将其存放进truncated中
        if (result.containsKey("IsTruncated")) {
            // This is an exact, case-sensitive match, so "True" or "1" both leave the listing
            // marked as not truncated.
            listing.setTruncated("true".equals(result.get("IsTruncated")));
        }

        if (result.containsKey("Part")) {
            // The parser stores the repeated Part elements as a list with one map per part, keyed
            // by the child element names.
            List<Map<String, String>> partMaps = (List<Map<String, String>>) result.get("Part");

            // An empty list leaves the parts of the listing unset rather than set to an empty
            // list.
            if (partMaps.size() > 0) {
                List<PartSummary> partSummaries = new LinkedList<PartSummary>();
                for (Map<String, String> partMap : partMaps) {
                    partSummaries.add(convertPartSummarie(partMap));
                }
                listing.setParts(partSummaries);
            }
        }
        return listing;
    }

    private PartSummary convertPartSummarie(Map<String, String> map) {
        PartSummary partSummary = new PartSummary();

        // PartNumber and Size must be present and numeric, because parseInt and parseLong throw
        // NumberFormatException on null or non-numeric text.
        partSummary.setPartNumber(Integer.parseInt(map.get("PartNumber")));
        partSummary.seteTag(map.get("ETag"));
        partSummary.setSize(Long.parseLong(map.get("Size")));
        partSummary.setLastModified(CommonUtil.parseIsoDateTime(map.get("LastModified")));

        return partSummary;
    }
}
