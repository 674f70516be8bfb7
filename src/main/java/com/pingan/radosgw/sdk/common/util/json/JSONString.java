package com.pingan.radosgw.sdk.common.util.json;

/**
 * Implemented by classes that provide their own JSON text.
 */
public interface JSONString {
	/**
	 * The toJSONString method allows a class to produce its own JSON serialization. 
	 * 
	 * @return A strictly syntactically correct JSON text.
	 */
	public String toJSONString();
}
