/*
 * Describes one uploaded part: its number, ETag, size and last-modified time. Number and size are
 * 0 until set, and the ETag accessors are spelled geteTag and seteTag.
 */
package bralalix.com.amazonaws.services.s3.model;

import java.util.Date;

public class PartSummary {
	private int partNumber;
	private String eTag;
	private long size;
	private Date lastModified;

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

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
}
