/*
 * Turns an RGWRequest into an Apache HttpClient request aimed at a service URL. It builds the URI
 * from the base URL, resource path and encoded parameters, picks the request class by method name,
 * attaches a body for PUT and POST, and then copies the headers. createHttpRequest runs these
 * steps in that order, because header setup reads the host from the finished URI.
 */
package com.pingan.radosgw.sdk.common.http;

import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.util.HttpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.org.apache.http.HttpEntity;
import bralalix.org.apache.http.client.methods.HttpDelete;
import bralalix.org.apache.http.client.methods.HttpGet;
import bralalix.org.apache.http.client.methods.HttpHead;
import bralalix.org.apache.http.client.methods.HttpPost;
import bralalix.org.apache.http.client.methods.HttpPut;
import bralalix.org.apache.http.client.methods.HttpRequestBase;
import bralalix.org.apache.http.entity.BufferedHttpEntity;
import bralalix.org.apache.http.entity.ContentType;
import bralalix.org.apache.http.entity.InputStreamEntity;
import bralalix.org.apache.http.entity.StringEntity;
import bralalix.org.apache.http.params.CoreProtocolPNames;

public class HttpRequestFactory {
	private static final String DEFAULT_ENCODING = "UTF-8";
	public static HttpRequestBase createHttpRequest(RGWRequest request, String serviceUrl)
			throws AmazonClientException {
		HttpRequestBase httpRequest = 
			makeHttpRequest(request, serviceUrl);
		configureHeaders(httpRequest, request);
		return httpRequest;
	}

	private static HttpRequestBase makeHttpRequest(RGWRequest request, String serviceUrl) throws AmazonClientException {
		String uri = makeRequestUri(request, serviceUrl);
		HttpRequestBase httpRequest;
		// Method names are matched exactly and case-sensitively against the enum names, so a
		// lower-case "get" reaches the unsupported-method exception.
		if (request.getHttpMethod().equals(HttpMethod.POST.toString())) {
			httpRequest = makePostMethod(request, uri);
		} else if (request.getHttpMethod().equals(HttpMethod.PUT.toString())) {
			httpRequest = makePutMethod(request, uri);
		} else if (request.getHttpMethod().equals(HttpMethod.GET.toString())) {
				httpRequest = new HttpGet(uri);
		} else if (request.getHttpMethod().equals(HttpMethod.DELETE.toString())) {
			httpRequest = new HttpDelete(uri);
		} else if (request.getHttpMethod().equals(HttpMethod.HEAD.toString())) {
			httpRequest = new HttpHead(uri);
		} else {
			throw new AmazonClientException("Unsupported HTTP method name: "
				+ request.getHttpMethod());
		}
		return httpRequest;
	}
	private static String makeRequestUri(RGWRequest request, String serviceUrl) {
		
		// Plain string concatenation: no slash is added or removed between the base URL and the
		// resource path, so the caller must supply exactly one.
		String uri = 
			(serviceUrl + request.getResourcePath());
		// POST is skipped here because makePostMethod decides for itself whether the parameters go
		// in the query or in the body.
		if (!request.getHttpMethod().equals(HttpMethod.POST.toString())) {
			String encodedParameters = 
				HttpUtil.encodeParameters(request);
			// A null result from encodeParameters means no query string is appended.
			if (encodedParameters != null) {
				uri += ("?" + encodedParameters);
			}
		}
		return uri;
	}
	private static HttpPut makePutMethod(RGWRequest request, String uri) throws AmazonClientException {
		HttpPut putMethod = new HttpPut(uri);
		putMethod.getParams().setParameter(
			CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		long contentLength = request.getContentLength();
		ContentType contentType = ContentType.create(request.getContentType(), Charset.forName(DEFAULT_ENCODING));
		// With no input stream, the PUT is sent without a body.
		if (request.getInputStream() != null) {
			HttpEntity entity = new InputStreamEntity(request
				.getInputStream(), contentLength, contentType);
			// A length of -1 means unknown. BufferedHttpEntity reads the whole stream into memory
			// so the entity gets a known length.
			if (contentLength == -1) {
				entity = newBufferedHttpEntity(entity);
			}
			putMethod.setEntity(entity);
		}
		return putMethod;
	}
	private static HttpPost makePostMethod(RGWRequest request, String uri) throws AmazonClientException {
		HttpPost postMethod = null;
		String encodedParameters = 
			HttpUtil.encodeParameters(request);
		long contentLength = request.getContentLength();
		ContentType contentType = ContentType.create(request.getContentType(), Charset.forName(DEFAULT_ENCODING));
		if (request.getInputStream() != null) {
			// With a body stream, the parameters must travel in the query string; without one,
			// they become the body instead.
			if (encodedParameters != null) {
				uri += ("?" + encodedParameters);
			}
			postMethod = new HttpPost(uri);
			postMethod.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,false);
			// Unlike PUT, a length of -1 here is passed through without buffering.
			postMethod.setEntity(new InputStreamEntity(request.getInputStream(), contentLength,contentType));
		} else {
			postMethod = new HttpPost(uri);
			postMethod.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,false);
			if (encodedParameters != null) {
				// The encoded parameter string becomes the body. With no parameters, the POST has
				// no body.
				postMethod.setEntity(newStringEntity(encodedParameters));
			}
		}
		return postMethod;
	}
	public static void configureHeaders(HttpRequestBase httpRequest, RGWRequest request) {
		// Host is taken from the built URI so it matches the actual target. A Host entry in the
		// request's own headers is skipped below, so only one is sent.
		httpRequest.addHeader("Host", httpRequest.getURI().getHost());
		Map<String, String> headers = request.getHeaders();
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			// Keys are compared without regard to case. Content-Length is left to HttpClient,
			// which derives it from the entity.
			if (entry.getKey().equalsIgnoreCase("Content-Length")) {
				
			} else if(entry.getKey().equalsIgnoreCase("Host")){
				
			}else {
				httpRequest.addHeader(entry.getKey(), entry.getValue());
			}
		}
	}
	private static HttpEntity newStringEntity(String s)
			throws AmazonClientException {
		try {
			return new StringEntity(s);
		} catch (UnsupportedEncodingException e) {
			// The checked encoding error is converted to AmazonClientException so callers handle
			// one exception type.
			throw new AmazonClientException("Unable to create HTTP entity: " + e.getMessage(), e);
		}
	}
	private static HttpEntity newBufferedHttpEntity(HttpEntity e)
			throws AmazonClientException {
		try {
			// Buffering reads the stream here, so an I/O failure part-way through surfaces as
			// AmazonClientException carrying the I/O message.
			return new BufferedHttpEntity(e);
		} catch (IOException ioe) {
			throw new AmazonClientException("Unable to create HTTP entity: "
				+ ioe.getMessage(), ioe);
		}
	}
}
