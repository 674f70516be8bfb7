/*
 * Immutable pairing of one grantee with one permission, the entry type AccessControlList stores
 * and matches.
 */
package bralalix.com.amazonaws.services.s3.model;

public class Grant {
	private Grantee grantee;
	private Permission permission;

	public Grant(Grantee grantee, Permission permission) {
		this.grantee = grantee;
		this.permission = permission;
	}

	public Grantee getGrantee() {
		return grantee;
	}

	public Permission getPermission() {
		return permission;
	}
}
