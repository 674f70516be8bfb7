/*
 * Builds the XML body of an S3 access control policy from an AccessControlList and returns it as
 * UTF-8 bytes. The Owner block comes first and is skipped when there is no owner. Then every grant
 * becomes a Grant element whose Grantee is typed Group with a URI for a GroupGrantee, and
 * CanonicalUser with an ID for any other grantee. Owner, grantee and display-name text passes
 * through escape before it is appended.
 */
package bralalix.com.amazonaws.services.s3.model.transform;

import java.io.UnsupportedEncodingException;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.AccessControlList;
import bralalix.com.amazonaws.services.s3.model.CanonicalGrantee;
import bralalix.com.amazonaws.services.s3.model.Grant;
import bralalix.com.amazonaws.services.s3.model.GroupGrantee;
import bralalix.com.amazonaws.services.s3.model.Owner;

public class AclXmlFactory {

	public byte[] convertToXmlByteArray(AccessControlList acl) throws AmazonClientException {
		StringBuilder xml = new StringBuilder();
		xml.append("<AccessControlPolicy xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");

		Owner owner = acl.getOwner();
		if (owner != null) {
			xml.append("<Owner>");
			xml.append("<ID>").append(escape(owner.getId())).append("</ID>");
			if (owner.getDisplayName() != null) {
				xml.append("<DisplayName>").append(escape(owner.getDisplayName())).append("</DisplayName>");
			}
			xml.append("</Owner>");
		}

		xml.append("<AccessControlList>");
		for (Grant grant : acl.getGrants()) {
			xml.append("<Grant>");
			// Any grantee that is not a GroupGrantee is written as CanonicalUser with an ID
			// element, whatever its actual class.
			boolean group = grant.getGrantee() instanceof GroupGrantee;
			xml.append("<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"" + (group ? "Group" : "CanonicalUser") + "\">");
			String tag = group ? "URI" : "ID";
			xml.append("<" + tag + ">").append(escape(grant.getGrantee().getIdentifier())).append("</" + tag + ">");
			// DisplayName is written only for a CanonicalGrantee whose name is non-null, so group
			// grantees never carry one.
			if (grant.getGrantee() instanceof CanonicalGrantee) {
				String displayName = ((CanonicalGrantee) grant.getGrantee()).getDisplayName();
				if (displayName != null) {
					xml.append("<DisplayName>").append(escape(displayName)).append("</DisplayName>");
				}
			}
			xml.append("</Grantee>");
			xml.append("<Permission>").append(grant.getPermission()).append("</Permission>");
			xml.append("</Grant>");
		}
		xml.append("</AccessControlList>");
		xml.append("</AccessControlPolicy>");

		// Every Java platform must support UTF-8, so the catch only satisfies the checked
		// exception of getBytes(String).
		try {
			return xml.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AmazonClientException("convert acl to xml failed", e);
		}
	}

	/**
	 * Replaces the five XML predefined entity characters, so "a<b&c" becomes "a&lt;b&amp;c". Null
	 * becomes an empty string, which leaves an element such as ID empty rather than failing.
	 */
	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
