/*
 * Turns an HTTP response into a typed result. handleResponse first checks the status code; for
 * anything outside 200–399 it reads the error body and throws. Otherwise the subclass's
 * handleSuccess builds the result, an OPEvent.RESPONSE_HANDLED event fires, and releaseConnection
 * is called with that result, so an override can choose from the result whether to release. The
 * protected helpers let subclasses read the body as a stream or as a UTF-8 string and collect the
 * headers into a map.
 */
package com.pingan.radosgw.sdk.common.response;

import com.pingan.radosgw.sdk.common.debug.OPEvent;
import com.pingan.radosgw.sdk.common.debug.OpEventListener;
import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.org.apache.http.Header;
import bralalix.org.apache.http.HttpResponse;
import bralalix.org.apache.http.client.methods.HttpRequestBase;

public abstract class ResponseHandler<T> {
	/**
	 * 处理成功的响应
	 */
	protected abstract T handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException;
	
	/**
	 * By default the connection is released whatever the result is.
	 */
	protected void releaseConnection(T successResult , HttpRequestBase httpRequest){
	     httpRequest.releaseConnection();
	}
	
	/**
	 * 处理响应，失败时抛出异常，成功时返回处理结果并释放连接
	 * @param request
	 * @param httpRequest
	 * @param httpResponse
	 * @return
	 */
	public T handleResponse(RGWRequest request, HttpRequestBase httpRequest, HttpResponse httpResponse) throws AmazonClientException {
		
		if (!isSuccess(httpResponse)) {
			throwExceptionForError(httpResponse);
		}

		// Reached only for a 2xx or 3xx status, because throwExceptionForError always throws.
		T successResult = handleSuccess(request,httpResponse);
		OpEventListener.event(OPEvent.RESPONSE_HANDLED);
		// Release follows handleSuccess, so the entity is still readable while the result is
		// built.
		releaseConnection(successResult, httpRequest);
		return successResult;
	}

	
	/**
	 * 简单实现，200到399的响应码都是返回成功，否则处理失败
	 * @param response
	 * @return
	 */
	private boolean isSuccess(HttpResponse response) {
		// For example, 302 counts as success, while 404 or 500 is routed to
		// throwExceptionForError.
		int statusCode = response.getStatusLine().getStatusCode();
		// 2xx and 3xx status codes are success statuses
		return (statusCode >= 200 && statusCode < 400);
	}

	/**
	 * 获取响应流作为响应返回值，良好的内存占用，但是需要记住执行完请求、read完流后，要close，否则一直占着
	 * @param response
	 * @return 响应流
	 */
	protected InputStream getResponseInputStream(HttpResponse response) throws AmazonClientException {
		try {
			return response.getEntity().getContent();
		} catch (Exception e) {
			// A null entity causes a NullPointerException, which is also caught here and wrapped.
			throw new AmazonClientException("get response stream failed",e);
		}
	}

	/**
	 * 读取响应的内容，是自动close的
	 * @param response
	 * @return
	 */
	protected String readResponseAsString(HttpResponse response) throws AmazonClientException {
		StringBuffer sbuffer = new StringBuffer();
		InputStreamReader reader = null;
		
		try {
			reader = new InputStreamReader(getResponseInputStream(response), "UTF-8");
			char[] chars = new char[1024];
			
			int index;
			// Appends only the number of characters read on each pass, so a final partial chunk of
			// the 1024-char buffer adds no stale characters.
			while((index = reader.read(chars))!=-1){
				sbuffer.append(chars,0,index);
			}
			
			return sbuffer.toString();
		} catch (Exception e) {
			throw new AmazonClientException("read response as string failed",e);
		}finally{
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					throw new AmazonClientException("close response reader failed",e);
				}
			}
		}
	}
	
	protected Map<String,String> getResponseHeaders(HttpResponse response) {
		Map<String,String> result = new HashMap<String, String>();
		
		if(response.getAllHeaders() == null){
			return result;
		}
		
		for(Header header : response.getAllHeaders()){
			// Headers with null values are skipped. For repeated names, the later header
			// overwrites the earlier one in the map.
			if(header.getValue() != null){
				result.put(header.getName(), header.getValue());
			}
		}
		
		return result;
	}
	
	/**
	 * 读取错误响应的内容，并以状态码和内容抛出异常
	 * 
	 * @param response
	 */
	protected void throwExceptionForError(HttpResponse response) throws AmazonClientException {
		int statusCode = response.getStatusLine().getStatusCode();
		String reason =  response.getStatusLine().getReasonPhrase();
		InputStream inputStream = null;
		// Stays a single space when the response has no entity.
		String detail = " ";
		
		try {
			if(response.getEntity()!=null){
				inputStream = response.getEntity().getContent();
				detail = IOUtils.getStringFromInputStream(inputStream);
			}
		} catch (Exception e) {
			// This exception carries only the cause's message, not the status code.
			throw new AmazonClientException(e.getMessage());
		}finally{
			// Closed whether or not reading the body succeeded.
			IOUtils.closeRequestInputStream(inputStream);
		}
		
		// For example, a 404 "Not Found" with body "NoSuchKey" gives "get error response,
		// errorCode=404, message=Not Found ,details=NoSuchKey".
		throw new AmazonClientException(statusCode,String.format("get error response, errorCode=%d, message=%s ,details=%s",statusCode,reason,detail));		
	}

}
