/*
 * Grantee known by an id; the id alone is the identifier AccessControlList matches on, so the
 * display name plays no part.
 */
package bralalix.com.amazonaws.services.s3.model;

public class CanonicalGrantee implements Grantee {
	private String id;
	private String displayName;

	public CanonicalGrantee(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	@Override
	public String getIdentifier() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}
}
