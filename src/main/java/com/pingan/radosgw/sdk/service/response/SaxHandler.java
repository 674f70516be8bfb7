/*
 * Marks the Contents and CommonPrefixes elements, under either a ListBucketResult or a root
 * element, as list-typed for the inherited parser, then passes the parsed XML data to
 * ListObjsResponseHandler.castListing to build an ObjectListing.
 */
package com.pingan.radosgw.sdk.service.response;

import bralalix.com.amazonaws.services.s3.model.ObjectListing;

/**
 * ListBucketResult 的解析, 与 ListObjsResponseHandler 相同
 */
public class SaxHandler extends DefaultSaxParser {

	public SaxHandler() {
		addElementType("/ListBucketResult/Contents", ELEMENT_TYPE_LIST);
		addElementType("/root/Contents", ELEMENT_TYPE_LIST);
		addElementType("/ListBucketResult/CommonPrefixes", ELEMENT_TYPE_LIST);
		addElementType("/root/CommonPrefixes", ELEMENT_TYPE_LIST);
	}

	public ObjectListing getObjectListing() {
		return new ListObjsResponseHandler().castListing(getXmlData());
	}
}
