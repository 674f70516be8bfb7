package bralalix.com.amazonaws.services.s3.model;

// a group of users named by its URI, e.g. http://acs.amazonaws.com/groups/global/AllUsers
public class GroupGrantee implements Grantee {
	private String uri;

	public GroupGrantee(String uri) {
		this.uri = uri;
	}

	@Override
	public String getIdentifier() {
		// Returns the group URI; AclXmlFactory writes it as the URI element.
		return uri;
	}
}
