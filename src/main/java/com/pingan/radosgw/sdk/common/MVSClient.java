/*
 * Sends object uploads to a virus-scan service through a single shared instance that holds one
 * HTTP client. putObject records the request with the event listener, adds credential headers
 * taken from the scan configuration, builds the HTTP request against the configured service URL,
 * executes it and hands the response to the caller's handler. Any failure releases the connection
 * and is rethrown wrapped in an AmazonClientException. The request's input stream is closed
 * whether the call succeeds or fails.
 */
package com.pingan.radosgw.sdk.common;

import com.pingan.radosgw.sdk.common.debug.OPEvent;
import com.pingan.radosgw.sdk.common.debug.OpEventListener;
import com.pingan.radosgw.sdk.common.http.HttpClientFactory;
import com.pingan.radosgw.sdk.common.http.HttpRequestFactory;
import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;
import com.pingan.radosgw.sdk.service.request.VirusScanConfig;

import java.io.IOException;
import java.util.Map;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.org.apache.http.HttpResponse;
import bralalix.org.apache.http.client.HttpClient;
import bralalix.org.apache.http.client.methods.HttpRequestBase;

public class MVSClient {
  private HttpClient httpClient = HttpClientFactory.createHttpClient();
  private static final String MVS_VUSER_KEY = "vUser";
  private static final String MVS_VPASSWORD_KEY = "password";
  /**
   * Created eagerly at class load, so every caller of instance() shares the same HTTP client.
   */
  private static MVSClient instance = new MVSClient();

  public static MVSClient instance() {
    return instance;
  }

  public <T> T putObject(RGWRequest request, ResponseHandler<T> responseHandler) throws AmazonClientException {
    OpEventListener.newRequest(request);
    VirusScanConfig serviceConfig = enhanceRequestHeader(request);
    HttpRequestBase httpRequest = HttpRequestFactory.createHttpRequest(
            request,  serviceConfig.getVirusScanServiceUrl());
    try {
      OpEventListener.event(OPEvent.HTTP_STARTING);
      HttpResponse httpResponse = httpClient.execute(httpRequest);
      OpEventListener.event(OPEvent.HTTP_FINISHED);
      return responseHandler.handleResponse(request, httpRequest, httpResponse);
    } catch (Throwable t) {
      // The connection is released here only on failure; on success this method leaves the
      // response and its connection to the handler.
      httpRequest.releaseConnection();
      throw new AmazonClientException(t);
    } finally {
      // Runs after both success and failure, so the upload body stream is closed even when the
      // handler returns normally.
      closeRequestInputStream(request);
    }
  }

  /**
   * Mutates the request headers in place and returns the shared scan configuration, so the caller
   * can read the service URL from it.
   */
  private VirusScanConfig enhanceRequestHeader(RGWRequest request) throws AmazonClientException {
    VirusScanConfig serviceConfig = VirusScanConfig.instance();
    fillMvsHeaders(request, serviceConfig);
    // A caller-supplied Content-Type is kept, and only a missing one is set to form encoding; the
    // lookup matches this exact casing only.
    if (!request.getHeaders().containsKey("Content-Type")) {
      request.getHeaders().put("Content-Type", "application/x-www-form-urlencoded");
    }
    return serviceConfig;
  }

  private void fillMvsHeaders(RGWRequest request, VirusScanConfig serviceConfig) {
    Map<String, String> headers = request.getHeaders();
    headers.put(MVS_VUSER_KEY, serviceConfig.getVUser());
    headers.put(MVS_VPASSWORD_KEY, serviceConfig.getPassword());
  }

  private void closeRequestInputStream(RGWRequest request) {
    if (request.getInputStream() != null) {
      try {
        request.getInputStream().close();
      } catch (IOException e) {
        // at least we tried
      }
    }
  }
}
