/*
 * Mutable holder for what a copy reports back: a transfer-encoding string, a content type and a
 * date, each null until its setter is called.
 */
package bralalix.com.amazonaws.services.s3.model;

import java.util.Date;

public class CopyObjectResult {
	private String transferEncode;
	private String contentType;
	private Date date;

	public String getTransferEncode() {
		return transferEncode;
	}

	public void setTransferEncode(String transferEncode) {
		this.transferEncode = transferEncode;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
