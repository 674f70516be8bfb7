/*
 * The HTTP verbs HttpRequestFactory can build. Requests are matched by comparing their method
 * string with these names.
 */
package com.pingan.radosgw.sdk.common.http;

public enum HttpMethod {
	GET, PUT, POST, DELETE, HEAD
}
