/*
 * Signs and sends S3-style requests to a gateway endpoint, using credentials from a passport, and
 * caches clients per passport and path-in-key flag. For bucket requests, execRequest chooses
 * between two forms of addressing. If the endpoint ends with the effective domain, the bucket goes
 * into the host; otherwise it becomes the first path segment. dealWithRequest then derives the
 * path to sign, signForS3Authorization adds default headers and the Authorization header, and the
 * request is executed and handed to a response handler. getSignedUrl applies the same addressing
 * rules to build a query-string signed URL, and execRequest(String) performs a plain unsigned GET.
 */
package com.pingan.radosgw.sdk.common;

import com.pingan.radosgw.sdk.RGWPassport;
import com.pingan.radosgw.sdk.common.auth.AuthSignData;
import com.pingan.radosgw.sdk.common.auth.RGWSigner;
import com.pingan.radosgw.sdk.common.auth.RequestInfo;
import com.pingan.radosgw.sdk.common.auth.RequestParamGetter;
import com.pingan.radosgw.sdk.common.auth.UriRegxEntityHelper;
import com.pingan.radosgw.sdk.common.auth.UrlUtilities;
import com.pingan.radosgw.sdk.common.debug.OPEvent;
import com.pingan.radosgw.sdk.common.debug.OpEventListener;
import com.pingan.radosgw.sdk.common.http.HttpClientFactory;
import com.pingan.radosgw.sdk.common.http.HttpRequestFactory;
import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;
import com.pingan.radosgw.sdk.common.util.GMTDateFormatter;
import com.pingan.radosgw.sdk.common.util.IOUtils;
import com.pingan.radosgw.sdk.service.request.ServiceRequest;
import com.pingan.radosgw.sdk.util.SdkHttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.org.apache.http.HttpResponse;
import bralalix.org.apache.http.client.HttpClient;
import bralalix.org.apache.http.client.methods.HttpGet;
import bralalix.org.apache.http.client.methods.HttpRequestBase;

public class RGWClient {

    /**
     * Supplies the endpoint, the access key and the credentials the signer uses; every addressing
     * decision compares its endpoint with effectiveDomainName.
     */
    private RGWPassport passport;

    private HttpClient httpClient = HttpClientFactory.createHttpClient();
    
    private RGWSigner signer = new RGWSigner();

    // one client per passport and path-in-key flag
    private static Map<List<Object>, RGWClient> clients = new ConcurrentHashMap<List<Object>, RGWClient>();
    
    /**
     * When true, dealWithRequest also passes the request and its parsed info to
     * UrlUtilities.decodeKeyPathSlash after setting the sign path.
     */
    private final boolean representPathInKey;
    
    /**
     * Endpoints ending with this suffix use bucket-in-host addressing; any other endpoint carries
     * the bucket as the first path segment.
     */
    private String effectiveDomainName = "pinganyun.com";
    
    
    /**
     * getClient returns one cached instance per key, so changing this affects every holder of that
     * instance on later calls.
     */
    public void setEffectiveDomainName (String effectiveDomainName) {
    	this.effectiveDomainName = effectiveDomainName;
    }

    /**
     * get client entity by given passport.
     * 
     * @param passport
     * @return
     * @throws AmazonClientException
     */
    public static RGWClient getClient(RGWPassport passport)
            throws AmazonClientException {
        return getClient(passport, false);
    }
    
    /**
     * get client entity by given passport.
     * 
     * @param passport
     * @param representPathInKey
     * @return
     * @throws AmazonClientException
     */
    public static RGWClient getClient(RGWPassport passport, boolean representPathInKey)
            throws AmazonClientException {
        // List equality compares elements with equals, so passports that are equal to each other
        // share one client.
        List<Object> key = Arrays.<Object>asList(passport, representPathInKey);
        RGWClient client = clients.get(key);
        // Two threads may both build a client here, but putIfAbsent stores only the first, and
        // both callers then get that stored instance.
        if(client == null){
            client = new RGWClient(passport, representPathInKey);
            RGWClient cached = clients.putIfAbsent(key, client);
            if (cached != null) {
                client = cached;
            }
        }
        return client;
    }

    public RGWClient(RGWPassport passport)
            throws AmazonClientException {
        this(passport, false);
    }
    
    /**
     * Constructing directly bypasses the cache, giving a client with its own HTTP client and
     * signer.
     */
    public RGWClient(RGWPassport passport, boolean representPathInKey)
            throws AmazonClientException {
        this.passport = passport;
        this.representPathInKey = representPathInKey;
    }
    
    /**
     * Derives the path used for signing. For a service request on a bucket-in-host endpoint, the
     * bucket is passed separately and flagged as absent from the URI. A parse failure with status
     * 404 is swallowed, leaving requestInfo null, so signing falls back to the plain resource
     * path; any other failure propagates.
     */
    private void dealWithRequest (RGWRequest request) throws AmazonClientException {
    	
    	boolean bucketInUri = true;
    	String bucket = null;
    	
    	if (request instanceof ServiceRequest) {
    		
    		ServiceRequest serviceRequest = (ServiceRequest) request;
    		
    		if ( passport.getEndPoint().endsWith(this.effectiveDomainName) ) {
    			bucket = serviceRequest.getBucket();
        		bucketInUri = false;
    		} 
    		
    	}
        RequestInfo requestInfo = null;
        try{
        	// The parameters are copied into a new map, so the parser cannot change the request's
        	// own parameter map.
        	requestInfo = new UriRegxEntityHelper().parseRequest(
        			request.getHttpMethod(), request.getResourcePath(), bucketInUri,
                    bucket, new RequestParamGetter(new HashMap<String, String>(request.getParameters())));
        }catch (AmazonClientException ae){
            if(ae.getStatusCode() != 404){
                throw ae;
            }
        }

        if (requestInfo == null) {
        	return;
        }
        
        // signForS3Authorization reads this in preference to the resource path.
        request.setResourcePathForSign(requestInfo.getUriToSign());
        
    	if (representPathInKey){
    	    UrlUtilities.decodeKeyPathSlash(request, requestInfo);
    	}
		
	}
    
    /**
     * execute request.
     * 
     * @param request
     * @param responseHandler
     * @return
     * @throws AmazonClientException
     */
    public <T> T execRequest(RGWRequest request,
            ResponseHandler<T> responseHandler)
            throws AmazonClientException {
    	
    	String endPoint = passport.getEndPoint();
    	
    	if (request instanceof ServiceRequest) {
    		
    		ServiceRequest serviceRequest = (ServiceRequest) request;
    		endPoint = resolveEndPoint( serviceRequest.getBucket());
    		
    		// Requests flagged as other keep their path as given; the rest get the bucket prefixed
    		// when path addressing applies.
    		if ( !serviceRequest.isOtherRequest() ) {
    			request.setResourcePath(resolveResourcePath(serviceRequest.getBucket(), request.getResourcePath()));
    		}
    	}
    	
    	// Must run after the path is resolved, so the sign path reflects the final resource path,
    	// and before signing, which reads that sign path.
    	dealWithRequest(request);
        OpEventListener.newRequest(request);
        // Signing adds the Date, Content-Type and Authorization headers to the request before the
        // HTTP request is built from it.
        String authHeaderValue = signForS3Authorization(request);
        OpEventListener.event(OPEvent.AUTH_SIGNED, "signature=" + authHeaderValue);
        
        HttpRequestBase httpRequest = HttpRequestFactory.createHttpRequest(
                request, endPoint);
        try {
            OpEventListener.event(OPEvent.HTTP_STARTING);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            OpEventListener.event(OPEvent.HTTP_FINISHED);
            return responseHandler.handleResponse(request, httpRequest,
                    httpResponse);
        } catch (Throwable t) {
            // Any failure, including one thrown by the handler, releases the connection and is
            // wrapped in an AmazonClientException.
            httpRequest.releaseConnection();
            throw new AmazonClientException(t);
        } finally {
            closeRequestInputStream(request);
        }
    }
    
    /**
     * execute request but not parse response.
     * 
     * @param request
     * @return
     * @throws AmazonClientException
     */
    public void execRequest(RGWRequest request) throws AmazonClientException {
    	// Only handleSuccess is overridden; it returns a placeholder object that this method
    	// discards.
    	this.execRequest(request, new ResponseHandler<Object>() {
			
			@Override
			protected Object handleSuccess(RGWRequest request,
					HttpResponse response) throws AmazonClientException {
				return new Object();
			}
		});
    }
    
    /**
     * execute restful request and return response string result.
     * 
     * @param uri
     * @return
     * @throws AmazonClientException
     */
    public String execRequest(String uri) throws AmazonClientException{
    	
    	// Sends an unsigned GET to the endpoint with uri appended, with no Authorization header.
    	// An error status raised by throwExceptionForError is caught below and wrapped again. The
    	// body is trimmed and every double quote is removed, so a body of "abc" plus a newline
    	// returns abc.
    	String endPoint = passport.getEndPoint();
        HttpRequestBase httpRequest = new HttpGet(endPoint + uri);
        
        InputStream responseStream = null;
        try {
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            
            if (!isSuccess(httpResponse)) {
                throwExceptionForError(httpResponse);
            }
            
            responseStream = httpResponse.getEntity().getContent();
            return IOUtils.getStringFromInputStream(responseStream).trim().replace("\"", "");
            
        } catch (Throwable t) {
            throw new AmazonClientException(t);
        } finally {
            IOUtils.closeRequestInputStream(responseStream);
        }
        
    }
    
    private boolean isSuccess (HttpResponse httpResponse) {
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // Statuses 200 through 399 count as success, so redirects are not treated as errors.
        return statusCode >= 200 && statusCode < 400;
    }
    
    /**
     * Always throws. Normally it carries the status code, the reason phrase and the body text; if
     * reading the body fails, it throws with only that failure's message and no status code.
     */
    protected void throwExceptionForError(HttpResponse response)
            throws AmazonClientException {
        int statusCode = response.getStatusLine().getStatusCode();
        String reason = response.getStatusLine().getReasonPhrase();
        
        InputStream inputStream = null;
        String detail = " ";
        try {
            inputStream = response.getEntity().getContent();

            detail = IOUtils.getStringFromInputStream(inputStream);
        } catch (Exception e) {
            throw new AmazonClientException(e.getMessage());
        }finally {
            IOUtils.closeRequestInputStream(inputStream);
        }

        throw new AmazonClientException(statusCode,
                String.format(
                        "get error response, errorCode=%d, message=%s ,details=%s",
                        statusCode, reason, detail));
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

    /**
     * use accesskey and secret key specified in passport to sign the given request.
     * 
     * @param request
     * @return
     * @throws AmazonClientException signature data.
     */
    public String signForS3Authorization(RGWRequest request)
            throws AmazonClientException {
    	
    	// The defaults must be present before AuthSignData reads the headers, because the
    	// signature is computed over them.
    	makesureSignHeadersExists(request);
    	
    	AuthSignData signData = null;
    	
    	// Prefers the sign path set by dealWithRequest, and falls back to the resource path when
    	// parsing was skipped or yielded nothing.
    	if (request.getResourcePathForSign() != null) {
    		signData = new AuthSignData(request.getHttpMethod(), request.getResourcePathForSign(), request.getHeaders());
    	} else {
    		signData = new AuthSignData(request.getHttpMethod(), request.getResourcePath(), request.getHeaders());
    	}
    	
        String signature = signer.sign(passport, signData);

        // Produces AWS followed by the access key, a colon and the signature; for example, key AK
        // and signature xyz give "AWS AK:xyz".
        String authHeaderValue = String.format("AWS %s:%s",
                passport.getAccessKey(), signature);
        request.getHeaders().put("Authorization", authHeaderValue);
        return authHeaderValue;
    }
    
    private void makesureSignHeadersExists (RGWRequest request) {
    	// Both the exact and lower-case names are checked, so a lower-case header is not
    	// duplicated; other casings would still get a second entry.
    	if (!request.getHeaders().containsKey("Content-Type") && !request.getHeaders().containsKey("Content-Type".toLowerCase())) {
        	request.getHeaders().put("Content-Type",
                    "application/x-www-form-urlencoded");
        }
        
        if (!request.getHeaders().containsKey("Date") && !request.getHeaders().containsKey("Date".toLowerCase())) {
        	request.getHeaders().put("Date",
                    GMTDateFormatter.formatGMT(new Date()));
        }
    }
    
    /**
     * get a new signed url.
     * 
     * @param authSignData
     * @return
     * @throws AmazonClientException
     */
    public String getSignedUrl(AuthSignData authSignData) throws AmazonClientException{
    	
    	resolveResourcePath(authSignData);
    	
    	String resourePath = authSignData.getRequestPath();
    	
    	if ( passport.getEndPoint().endsWith(this.effectiveDomainName) ) {
    		authSignData.setRequestPath(String.format("/%s%s", authSignData.getBucket(), resourePath));
    	} 
    	
        String signature = signer.sign(passport, authSignData);
        
        try {
            StringBuilder buffer = new StringBuilder();
            buffer.append(resolveEndPoint(authSignData.getBucket()));
            buffer.append(resourePath);
            buffer.append("?");
            buffer.append("AWSAccessKeyId=").append(URLEncoder.encode(passport.getAccessKey(), "UTF-8"));
            // The Expires value is the Date entry of the sign data, URL-encoded as UTF-8.
            buffer.append("&Expires=").append(URLEncoder.encode(authSignData.getSignData().get("Date"), "UTF-8"));
            buffer.append("&Signature=").append(SdkHttpUtils.urlEncode(signature, false));
            
            // The disposition parameter is appended only when set.
            if (authSignData.getResponseContentDisposition() != null) {
            	buffer.append("&response-content-disposition=").append(URLEncoder.encode(authSignData.getResponseContentDisposition(), "UTF-8"));
            }
            
            return buffer.toString();
        } catch (IOException e) {
            throw new AmazonClientException("url encode error", e);
        }
    }
    
    /**
     * generate sign data.
     * 
     * @param authSignData
     * @return
     * @throws AmazonClientException
     */
    public String sign(AuthSignData authSignData) throws AmazonClientException{
        return signer.sign(passport, authSignData);
    }
    
    /**
     * if endpoint is not effective domain, then uri must append bucket prefix, otherwise not need.
     * 
     * @param bucket
     * @param orignalResoucePath
     * @return
     */
    public String resolveResourcePath (String bucket, String orignalResoucePath) {
    	
        // On a path endpoint with bucket b, "/" becomes "/b" rather than "/b/", and "/k" becomes
        // "/b/k". Bucket-in-host endpoints return the path unchanged.
        String result = orignalResoucePath;
        
    	if ( !passport.getEndPoint().endsWith(this.effectiveDomainName) ) {
    		if ("/".equals(result)) {
    			result = String.format("/%s", bucket);
    			return result;
    		} 
    		
    		result = String.format("/%s%s", bucket, result);
    	}
    	
    	return result;
    }
    
    /**
     * if endpoint is not effective domain, then uri must append bucket prefix, otherwise not need.
     * @param authSignData
     */
    public void resolveResourcePath (AuthSignData authSignData) {
    	
    	// Overwrites the request path in authSignData in place.
    	authSignData.setRequestPath(resolveResourcePath(authSignData.getBucket(), authSignData.getRequestPath()));
    	
    }
    
    public String resolveEndPoint (String bucket) {
    	
    	if ( passport.getEndPoint().endsWith(this.effectiveDomainName) ) {
    		int index = passport.getEndPoint().indexOf("://");
    		
    		if (index == -1){
    			return String.format("%s.%s", bucket, passport.getEndPoint());
    		}
    		
    		index = index + 3;

    		return String.format("%s%s.%s" , passport.getEndPoint().substring(0, index), bucket, passport.getEndPoint().substring(index));
    	}
    	
    	return passport.getEndPoint();
    }

}
