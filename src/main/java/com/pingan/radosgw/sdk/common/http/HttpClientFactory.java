/*
 * Builds the Apache HttpClient from fixed constants rather than from HttpClientConfig. The client
 * gets 30-second connect and pool-lease timeouts, a 30-minute socket timeout and a pool capped at
 * 40 connections.
 */
package com.pingan.radosgw.sdk.common.http;

import bralalix.org.apache.http.client.HttpClient;
import bralalix.org.apache.http.client.config.RequestConfig;
import bralalix.org.apache.http.client.params.ClientPNames;
import bralalix.org.apache.http.impl.client.HttpClients;
import bralalix.org.apache.http.params.BasicHttpParams;
import bralalix.org.apache.http.params.HttpConnectionParams;
import bralalix.org.apache.http.params.HttpParams;

public class HttpClientFactory {
	private static final int CONNECTION_TTL = 240 * 60 * 1000; 
	/**
	 * 1800000 ms is 30 minutes, the longest wait allowed for data on an open connection.
	 */
	public static final int SOCKET_TIMEOUT = 1800000; 
	public static final int CONNECTION_TIMEOUT= 30000; 
    public static final int MAX_CONNECTIONS = 40;
	
	public static HttpClient createHttpClient() {
		RequestConfig requestConfig = RequestConfig.custom()
		        .setConnectionRequestTimeout(CONNECTION_TIMEOUT)
		        .setConnectTimeout(CONNECTION_TIMEOUT)
		        .setSocketTimeout(SOCKET_TIMEOUT)
		        .build();
		return HttpClients.custom()
		        .setDefaultRequestConfig(requestConfig)
		        .setMaxConnPerRoute(MAX_CONNECTIONS)
		        .setMaxConnTotal(MAX_CONNECTIONS)
		        .build();
	}

	@SuppressWarnings("unused")
	private static HttpParams makeHttpClientParams(HttpClientConfig config) {

		int connTimeout = config.getConnTimeout();

		HttpParams httpClientParams = new BasicHttpParams();
		httpClientParams.setLongParameter(ClientPNames.CONN_MANAGER_TIMEOUT, 500L);
		HttpConnectionParams.setConnectionTimeout(httpClientParams, connTimeout);
		HttpConnectionParams.setSoTimeout(httpClientParams, connTimeout);
		HttpConnectionParams.setStaleCheckingEnabled(httpClientParams, true);
		HttpConnectionParams.setTcpNoDelay(httpClientParams, true);
		return httpClientParams;
	}
}
