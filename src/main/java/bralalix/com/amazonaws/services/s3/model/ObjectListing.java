/*
 * One page of a bucket listing. It holds the request-side values (prefix, marker, delimiter,
 * encoding type, max keys), the next marker, the truncation flag, the common prefixes and the
 * listed objects. Objects go in through addObject, which appends to the same list
 * getObjectSummaries returns, so a caller iterating that list sees every added object in insertion
 * order.
 */
package bralalix.com.amazonaws.services.s3.model;

import java.util.ArrayList;
import java.util.List;

public class ObjectListing {
	private String bucketName;
	private String prefix;
	private String marker;
	private String nextMarker;
	private String delimiter;
	private String encodingType;
	/**
	 * Primitive, so 0 when never set, while ListObjectsRequest keeps its maxKeys boxed and null
	 * when unset.
	 */
	private int maxKeys;
	private boolean truncated;
	private List<String> commonPrefixes = new ArrayList<String>();
	/**
	 * Has no setter, so addObject is the only way this class offers to fill it.
	 */
	private List<S3Object> objectSummaries = new ArrayList<S3Object>();

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getMarker() {
		return marker;
	}

	public void setMarker(String marker) {
		this.marker = marker;
	}

	public String getNextMarker() {
		return nextMarker;
	}

	public void setNextMarker(String nextMarker) {
		this.nextMarker = nextMarker;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getEncodingType() {
		return encodingType;
	}

	public void setEncodingType(String encodingType) {
		this.encodingType = encodingType;
	}

	public int getMaxKeys() {
		return maxKeys;
	}

	public void setMaxKeys(int maxKeys) {
		this.maxKeys = maxKeys;
	}

	public boolean isTruncated() {
		return truncated;
	}

	public void setTruncated(boolean truncated) {
		this.truncated = truncated;
	}

	public List<String> getCommonPrefixes() {
		return commonPrefixes;
	}

	public void setCommonPrefixes(List<String> commonPrefixes) {
		this.commonPrefixes = commonPrefixes;
	}

	public List<S3Object> getObjectSummaries() {
		return objectSummaries;
	}

	public void addObject(S3Object object) {
		objectSummaries.add(object);
	}
}
