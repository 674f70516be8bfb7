/*
 * A named, timestamped marker in a request trace. The constants are the event names recorded
 * through OpEventListener, and the timestamp is taken when the event is built.
 */
package com.pingan.radosgw.sdk.common.debug;

public class OPEvent {
	public static final String HTTP_CONN_RELEASED = "conn released";
	public static final String HTTP_FINISHED = "http finished";
	public static final String HTTP_STARTING = "http starting";
	public static final String AUTH_SIGNED = "auth signed";
	public static final String COMPLETED = "request completed";
	public static final String RESPONSE_HANDLED = "response handled";
	public static final String EXCEPTION = "exception throwed";
	public static final String START_REQUEST = "start request";
	private String name;
	/**
	 * Wall-clock milliseconds at construction. TraceUnit.getCost subtracts the first event's value
	 * from the last event's value.
	 */
	private long timeMilles;
	/**
	 * Defaults to empty so that events without a message print nothing after their time instead of
	 * "null".
	 */
	private String message = "";
	public OPEvent(String name){
		this.name = name;
		this.timeMilles = System.currentTimeMillis();
	}
	
	public OPEvent(String name, String message){
		this.name = name;
		this.timeMilles = System.currentTimeMillis();
		this.message = message;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getTimeMilles() {
		return timeMilles;
	}
	public void setTimeMilles(long timeMilles) {
		this.timeMilles = timeMilles;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
