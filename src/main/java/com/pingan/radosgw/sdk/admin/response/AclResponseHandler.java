/*
 * Turns a successful ACL reply into an AccessControlList. handleSuccess parses the body as DOM
 * XML, then parse reads the first Owner element and each Grant element, building a grantee and a
 * permission for each grant. Any builder or parse failure inside handleSuccess is rethrown as
 * AmazonClientException, so callers see a single exception type.
 */
package com.pingan.radosgw.sdk.admin.response;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;
import com.pingan.radosgw.sdk.common.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.AccessControlList;
import bralalix.com.amazonaws.services.s3.model.CanonicalGrantee;
import bralalix.com.amazonaws.services.s3.model.Grant;
import bralalix.com.amazonaws.services.s3.model.Grantee;
import bralalix.com.amazonaws.services.s3.model.GroupGrantee;
import bralalix.com.amazonaws.services.s3.model.Owner;
import bralalix.com.amazonaws.services.s3.model.Permission;
import bralalix.org.apache.http.HttpResponse;

public class AclResponseHandler extends ResponseHandler<AccessControlList> {

	@Override
	protected AccessControlList handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException {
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
	
	private AccessControlList parse(Document doc) {
		AccessControlList acl = new AccessControlList();
		// Searches the whole document and takes the first Owner in document order.
		Node ownerEle = XmlUtil.findFirstNode(doc, "Owner");
		Owner owner = this.getOwner(ownerEle);
		List<Grant> grants = this.getGrantList(XmlUtil.findNodes(doc, "Grant"));
		acl.setOwner(owner);
		for(Grant grant:grants) {
			// Grants are added in the order their Grant elements appear.
			acl.grantAllPermissions(grant);
		}
		return acl;
	}
	
	private List<Grant> getGrantList(List<Node>grantNodes) {
		// A null or empty grant list yields no grants, leaving the ACL with only an owner.
		if(null==grantNodes || grantNodes.isEmpty()) {
			return new ArrayList<Grant>();
		}
		List<Grant> grants = new ArrayList<Grant>();
		for(Node node : grantNodes) {
			Grantee grantee = this.getGrantee(XmlUtil.getChildNode(node, "Grantee"));
			// parsePermission maps the element text, e.g. "FULL_CONTROL", to the matching
			// Permission constant.
			Permission permission = Permission.parsePermission(XmlUtil.getChildNodeValue(node, "Permission"));
			grants.add(new Grant(grantee, permission));
		}
		return grants;
	}
	
	private Grantee getGrantee(Node granteeElement) {
		String uri = XmlUtil.getChildNodeValue(granteeElement, "URI");
		// A URI child marks a group grantee. Without one, the ID and DisplayName children build a
		// canonical grantee.
		if (uri != null) {
			return new GroupGrantee(uri);
		}
		String id = XmlUtil.getChildNodeValue(granteeElement, "ID");
		String name = XmlUtil.getChildNodeValue(granteeElement, "DisplayName");
		return new CanonicalGrantee(id,name);
	}
	
	private Owner getOwner(Node ownerElement) {
		String id = XmlUtil.getChildNodeValue(ownerElement, "ID");
		String name = XmlUtil.getChildNodeValue(ownerElement, "DisplayName");
		return new Owner(id,name);
	}
}
