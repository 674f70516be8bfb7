/*
 * Holds one processing request: a source type, a source bucket and key, a force flag, an optional
 * notify URL and an ordered list of ops, and turns it into a string parameter map. Callers start
 * with a static create, chain the setters and addOp calls (each returns this), then call build,
 * which rejects an empty op list and joins the ops through buildOps into the "fops" value.
 * parseOps works the other way: it splits such a string back into OpData entries and checks each
 * op's prefix and saveas part, and addOps can then append the result.
 */
package com.pingan.radosgw.sdk.service;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

import bralalix.com.amazonaws.AmazonClientException;

public class Pfop {

	public static enum SourceType {
		IMAGE("image"), MEDIA("media");

		public String value;

		private SourceType(String value) {
			this.value = value;
		}

		/**
		 * Scans the constants in order and compares case-sensitively, so "media" matches but
		 * "MEDIA" gives null; a null argument also gives null, because equals(null) is false.
		 */
		public static SourceType getByValue(String value) {
			for (SourceType e : SourceType.values()) {
				if (e.value.equals(value)) {
					return e;
				}
			}
			return null;
		}
	}

	private SourceType sourceType;
	private String srcBucket;
	private String srcKey;
	private boolean force;
	private String notifyUrl;
	private List<OpData> ops = new ArrayList<OpData>();

	/**
	 * An unknown string such as "video" resolves to null and is rejected here, so a Pfop never
	 * gets a source type from an unmatched string.
	 */
	public static Pfop create(String sourceType) throws AmazonClientException {
		SourceType st = SourceType.getByValue(sourceType);
		if ( st == null ) {
			throw new AmazonClientException("invalid source type");
		}
		return create(st);
	}
	
	public static Pfop create(SourceType sourceType)
			throws AmazonClientException {
		Pfop pfop = new Pfop();
		pfop.sourceType = sourceType;
		return pfop;
	}

	/**
	 * Private so that instances only come from create, which sets sourceType before build or
	 * toString read it.
	 */
	private Pfop() {
	}

	/**
	 * Null or empty input raises the unchecked IllegalArgumentException from
	 * assertParameterNotNull, not AmazonClientException.
	 */
	public Pfop setSrcBucket(String srcBucket) {
		assertParameterNotNull(srcBucket, "srcBucket");
		this.srcBucket = srcBucket;
		return this;
	}

	public Pfop setSrcKey(String srcKey) {
		assertParameterNotNull(srcKey, "srcKey");
		this.srcKey = srcKey;
		return this;
	}

	public Pfop setForce(boolean force) {
		this.force = force;
		return this;
	}

	public Pfop setNotifyUrl(String notifyUrl) throws AmazonClientException {
		assertParameterNotNull(notifyUrl, "notifyUrl");
		try {
			new URL(notifyUrl);
		} catch (MalformedURLException e) {
			throw new AmazonClientException(e);
		}
		this.notifyUrl = notifyUrl;
		return this;
	}

	/**
	 * This OpData constructor stores op with no null, empty or prefix check; prefixes are checked
	 * only in parseOps.
	 */
	public Pfop addOp(String op) throws AmazonClientException {
		ops.add(new OpData(op));
		return this;
	}
	
	public Pfop addOp(String op, String saveBucket, String saveKey) throws AmazonClientException {
		ops.add(new OpData(op, saveBucket, saveKey));
		return this;
	}
	
	public Pfop addOps(List<OpData> ops) {
		this.ops.addAll(ops);
		return this;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public String getSrcBucket() {
		return srcBucket;
	}

	public String getSrcKey() {
		return srcKey;
	}

	public boolean isForce() {
		return force;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	/**
	 * Returns the live list, so changes made through it show up in a later build or buildOps.
	 */
	public List<OpData> getOps() {
		return ops;
	}

	public Map<String, String> build() throws AmazonClientException {
		return build(false);
	}

	/**
	 * compatible only swaps the parameter names "bucket"/"key" for "srcBucket"/"srcKey". A null
	 * srcBucket or srcKey is stored as a null value. "notifyURL" appears only when set, and
	 * "force" appears only as "1" when true; otherwise it is left out.
	 */
	public Map<String, String> build(boolean compatible)
			throws AmazonClientException {
		if ( ops.size() <= 0 ) {
			throw new AmazonClientException("request has no op");
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("sourceType", sourceType.value);
		if (notifyUrl != null) {
			params.put("notifyURL", notifyUrl);
		}

		if (compatible) {
			params.put("srcBucket", srcBucket);
			params.put("srcKey", srcKey);
		} else {
			params.put("bucket", srcBucket);
			params.put("key", srcKey);
		}

		if (force) {
			params.put("force", "1");
		}

		params.put("fops", buildOps());
		return params;
	}

	/**
	 * hasSaveas is true only when the three-argument constructor is used. The constructors are
	 * package-private, so outside callers get instances from addOp or parseOps.
	 */
	public static class OpData {
		
		private boolean hasSaveas;
		private String op;
		private String saveBucket;
		private String saveKey;
		
		OpData(String op) {
			this.op = op;
		}
		
		OpData(String op, String saveBucket, String saveKey) {
			assertParameterNotNull(op, "op");
			assertParameterNotNull(saveBucket, "saveBucket");
			assertParameterNotNull(saveKey, "saveKey");
			this.hasSaveas = true;
			this.op = op;
			this.saveBucket = saveBucket;
			this.saveKey = saveKey;
		}

		public boolean isHasSaveas() {
			return hasSaveas;
		}

		public String getOp() {
			return op;
		}

		public String getSaveBucket() {
			return saveBucket;
		}

		public String getSaveKey() {
			return saveKey;
		}

		@Override
		public String toString() {
			return "op: " + op + ", saveas: " + saveBucket + "." + saveKey;
		}
	}
	
	@Override
	public String toString() {
		return String.format("request sourceType: %s, srcBucket: %s, srcKey: %s, force: %s, notifyUrl: %s, ops: %s", 
				this.sourceType.value, this.srcBucket, this.srcKey, this.force, this.notifyUrl, this.ops);
	}
	
	/**
	 * "imageslim" has no trailing slash, so it accepts any op that starts with that word, such as
	 * "imageslim" alone.
	 */
	private static final String[] OP_PREFIXES = new String[] {
		"vframe/",
		"avthumb/",
		"convert/",
		"compress/",
		"thumb/",
		"imageslim"
	};
	
	/**
	 * The bar is escaped because split takes a regex. Empty segments are skipped: "a||b" yields
	 * two ops, and "" yields an empty list.
	 */
	public static List<OpData> parseOps(String opsString) throws AmazonClientException {
		List<OpData> ops = new ArrayList<OpData>();
		for (String op : opsString.split("\\|")) {
			if ( op.length() <= 0 ) {
				continue;
			}
			ops.add(parseOp(op));
		}
		return ops;
	}
	
	private static OpData parseOp(String opString) throws AmazonClientException {
		// ";" on its own splits to zero elements and "a;b;c" to three, so both are rejected.
		// "avthumb/mp4;" drops the trailing empty element and parses as an op without saveas.
		String[] pair = opString.split(";");
		if ( pair.length <=0 || pair.length > 2 ) {
			throw new AmazonClientException("invalid op: " + opString);
		}

		// The prefix is checked before the saveas part, so an unknown op fails whatever follows
		// it. ";saveas/x" gives an empty pair[0], which fails in assertParameterNotNull with
		// IllegalArgumentException.
		validateOpPrefix(pair[0]);
		if ( pair.length == 1 ) {
			return new OpData(pair[0]);
		}
		
		if ( !pair[1].startsWith("saveas/") ) {
			throw new AmazonClientException("invalid op: " + opString);
		}
		
		String encodedBucketAndKey = pair[1].substring("saveas/".length());
		if ( encodedBucketAndKey.length() <= 0 ) {
			throw new AmazonClientException("invalid op saveas: " + opString);
		}
		
		// The decoded text is split on the first colon only, so "b:dir:k" gives bucket "b" and key
		// "dir:k"; both parts must be non-empty.
		String[] bucketAndKey = new String(Base64.decodeBase64(encodedBucketAndKey), Charset.forName("UTF-8")).split("\\:", 2);
		if ( bucketAndKey.length != 2 || bucketAndKey[0].length() <= 0 || bucketAndKey[1].length() <= 0 ) {
			throw new AmazonClientException("invalid op saveas: " + opString);
		}
		
		return new OpData(pair[0], bucketAndKey[0], bucketAndKey[1]);
	}
	
	private static void validateOpPrefix(String opString) throws AmazonClientException {
		assertParameterNotNull(opString, "invalid op: " + opString);
		for ( String prefix : OP_PREFIXES ) {
			if ( opString.startsWith(prefix) ) {
				return;
			}
		}
		throw new AmazonClientException("invalid op: " + opString);
	}

	/**
	 * This is the inverse of parseOps. Ops b (save to bucket x, key y) and c become "b;saveas/" +
	 * Base64("x:y") + "|c".
	 */
	public String buildOps() throws AmazonClientException {
		StringBuilder opsString = new StringBuilder();
		for (OpData opData : ops) {
			if (opsString.length() > 0) {
				opsString.append("|");
			}
			opsString.append(opData.op);
			if (opData.hasSaveas) {
				opsString.append(";saveas/");
				opsString.append(Base64.encodeBase64String((opData.saveBucket + ":" + opData.saveKey).getBytes(Charset.forName("UTF-8"))));
			}
		}
		return opsString.toString();
	}

	/**
	 * Non-String objects are only null-checked; an empty String gives "<name> is empty.". The
	 * exceptions are unchecked, so callers need not declare them.
	 */
	public static void assertParameterNotNull(Object param, String paramName) {
		if ( param == null ) {
			throw new IllegalArgumentException(paramName + " is null.");
		}
		if (param instanceof String && ((String) param).length() <= 0) {
			throw new IllegalArgumentException(paramName + " is empty.");
		}
	}

	/**
	 * Builds a media request with two saveas ops and one plain op, prints the map, then parses an
	 * fops string and prints the resulting OpData list.
	 */
	public static void main(String... args) throws AmazonClientException {
		Map<String, String> params = Pfop.create(Pfop.SourceType.MEDIA)
				.setSrcBucket("xiaoming-bucket-0009")
				.setSrcKey("plaintext")
				.setForce(true)
				.setNotifyUrl("http://www.cctv.com.cn")
				.addOp("vframe/png/offset/12000/w/200/h/200", "xiaoming-bucket-0009", "plaintext-frame1X")
				.addOp("avthumb/mp4", "xiaoming-bucket-0009", "plaintext-frame1Y")
				.addOp("avthumb/mp10")
				.build();
		System.out.println(params);
		
		System.out.println(parseOps("vframe/png/offset/12000/w/200/h/200;saveas/eGlhb21pbmctYnVja2V0LTAwMDk6cGxhaW50ZXh0LWZyYW1lMVg=|avthumb/mp4;saveas/eGlhb21pbmctYnVja2V0LTAwMDk6cGxhaW50ZXh0LWZyYW1lMVk=|avthumb/mp10"));
	}
}
