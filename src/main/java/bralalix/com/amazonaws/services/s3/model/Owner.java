/*
 * Immutable id and display name of an owner, as held by AccessControlList.
 */
package bralalix.com.amazonaws.services.s3.model;

public class Owner {
	private String id;
	private String displayName;

	public Owner(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}
}
