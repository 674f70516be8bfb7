/*
 * Grant target, matched by AccessControlList only through its identifier.
 */
package bralalix.com.amazonaws.services.s3.model;

public interface Grantee {
	String getIdentifier();
}
