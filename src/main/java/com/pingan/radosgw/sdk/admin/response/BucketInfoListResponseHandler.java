/*
 * Turns a bucket-listing XML reply into BucketInfo entries. The body is parsed as DOM, the owner
 * is read once from the first Owner element, and each Bucket element becomes a BucketInfo carrying
 * that owner and its Name. Usage fields are never set here, so they stay zero. Any failure inside
 * the try, including one raised while walking the document, surfaces as AmazonClientException.
 */
package com.pingan.radosgw.sdk.admin.response;

import com.pingan.radosgw.sdk.admin.dto.BucketInfo;
import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.org.apache.http.HttpResponse;

public class BucketInfoListResponseHandler extends ResponseHandler<List<BucketInfo>> {

	@Override
	public List<BucketInfo> handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// reject DOCTYPE declarations to block external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(getResponseInputStream(response));
			return parse(doc);
		} catch (Exception e) {
			throw new AmazonClientException("parse response xml failed", e);
		}
	}

	
	private List<BucketInfo> parse(Document doc){
		String owner = getOwner(doc);
		List<BucketInfo> result = new ArrayList<BucketInfo>();
		NodeList bucketNodes = doc.getElementsByTagName("Bucket");
		// If there are no Bucket elements, the loop below adds nothing and the result is an empty
		// list.
		if(bucketNodes==null){
			return result;
		}
		for(int i=0;i<bucketNodes.getLength();i++){
			result.add(parseNode(bucketNodes.item(i),owner));
		}
		return result;
	}


	private BucketInfo parseNode(Node item,String owner) {
		BucketInfo bucket = new BucketInfo();
		bucket.setOwnerUser(owner);
		NodeList childNodes = item.getChildNodes();
		// Only the Name child is read. Other children, and whitespace text nodes (named "#text"),
		// are passed over.
		for(int i=0;i<childNodes.getLength();i++){
			Node attrNode = childNodes.item(i);
			if("Name".equals(attrNode.getNodeName())){
				bucket.setName(attrNode.getTextContent());
			}
		}
		return bucket;
	}
	
	private String getOwner(Document doc){
		NodeList nameNodes = doc.getElementsByTagName("Owner");
		// Needs an Owner element whose first child holds the owner text, e.g. <Owner><ID>u1</ID>…
		// gives "u1". With no Owner element, item(0) is null and the resulting exception is
		// rethrown by handleSuccess as AmazonClientException.
		NodeList ownerAttrNodes = nameNodes.item(0).getChildNodes();
		return ownerAttrNodes.item(0).getTextContent();
	}
}
