/*
 * Keeps an owner and a list of grants. A grant is added only when no entry with the same grantee
 * identifier and permission exists, and revoking removes every such entry; both go through the
 * same matching scan.
 */
package bralalix.com.amazonaws.services.s3.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AccessControlList {
	private Owner owner;
	private List<Grant> grants = new ArrayList<Grant>();

	public Owner getOwner() {
		return owner;
	}

	public void setOwner(Owner owner) {
		this.owner = owner;
	}

	public List<Grant> getGrants() {
		return grants;
	}

	public void grantPermission(Grantee grantee, Permission permission) {
		if (indexOf(grantee, permission) < 0) {
			grants.add(new Grant(grantee, permission));
		}
	}

	public void grantAllPermissions(Grant... grantsToAdd) {
		for (Grant grant : grantsToAdd) {
			grantPermission(grant.getGrantee(), grant.getPermission());
		}
	}

	public void revokePermission(Grantee grantee, Permission permission) {
		int i;
		// Loops until no match is left, so duplicates added straight through the list from
		// getGrants are removed too.
		while ((i = indexOf(grantee, permission)) >= 0) {
			grants.remove(i);
		}
	}

	// a grant matches on the grantee's identifier and the permission
	private int indexOf(Grantee grantee, Permission permission) {
		// A null grantee and a grantee with a null identifier match each other; two
		// CanonicalGrantees with id "u1" but different display names count as the same.
		String id = grantee == null ? null : grantee.getIdentifier();
		for (int i = 0; i < grants.size(); i++) {
			Grant grant = grants.get(i);
			String grantId = grant.getGrantee() == null ? null : grant.getGrantee().getIdentifier();
			if (grant.getPermission() == permission && (id == null ? grantId == null : id.equals(grantId))) {
				return i;
			}
		}
		return -1;
	}
}
