/*
 * Holds a bucket's name and nothing else.
 */
package bralalix.com.amazonaws.services.s3.model;

public class Bucket {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
