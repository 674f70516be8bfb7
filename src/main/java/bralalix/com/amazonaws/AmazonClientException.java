/*
 * Checked exception carrying an HTTP-style status code that defaults to 406; every constructor
 * funnels into the three-argument one, where a wrapped AmazonClientException's code replaces the
 * given one, so the code survives rewrapping.
 */
package bralalix.com.amazonaws;

public class AmazonClientException extends Exception {
	private static final long serialVersionUID = 1L;

	private int statusCode = 406;

	public AmazonClientException(String message, Throwable t) {
		this(406, message, t);
	}

	public AmazonClientException(int statusCode, String message) {
		this(statusCode, message, null);
	}

	public AmazonClientException(String message) {
		this(406, message, null);
	}

	public AmazonClientException(Throwable t) {
		// The cause must be non-null, since its message is read here before delegating.
		this(406, t.getMessage(), t);
	}

	public AmazonClientException(int statusCode, String message, Throwable t) {
		super(message, t);
		this.statusCode = statusCode;
		if ((t instanceof AmazonClientException)) {
			AmazonClientException ace = (AmazonClientException) t;
			this.statusCode = ace.getStatusCode();
		}
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
