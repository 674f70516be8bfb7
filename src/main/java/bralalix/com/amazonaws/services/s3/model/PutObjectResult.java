/*
 * Holds the ETag and date reported for one stored object, each null until set.
 */
package bralalix.com.amazonaws.services.s3.model;

import java.util.Date;

public class PutObjectResult {
	private String eTag;
	private Date date;

	public String getETag() {
		return eTag;
	}

	public void setETag(String eTag) {
		this.eTag = eTag;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
