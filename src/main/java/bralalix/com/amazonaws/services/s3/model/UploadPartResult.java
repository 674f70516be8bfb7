/*
 * Result of one part upload: the part number and its ETag, read through geteTag.
 */
package bralalix.com.amazonaws.services.s3.model;

public class UploadPartResult {
	private int partNumber;
	private String eTag;

	public int getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(int partNumber) {
		this.partNumber = partNumber;
	}

	public String geteTag() {
		return eTag;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}
}
