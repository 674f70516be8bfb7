/*
 * The five access levels a Grant can carry.
 */
package bralalix.com.amazonaws.services.s3.model;

public enum Permission {
	FULL_CONTROL, READ, WRITE, READ_ACP, WRITE_ACP;

	/**
	 * Exact, case-sensitive name match: "READ" gives READ, while "read", null or an unknown name
	 * gives null.
	 */
	public static Permission parsePermission(String value) {
		for (Permission permission : values()) {
			if (permission.name().equals(value)) {
				return permission;
			}
		}
		return null;
	}
}
