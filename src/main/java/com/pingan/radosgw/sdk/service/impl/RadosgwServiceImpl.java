/*
 * Implements the object-storage service on top of an RGWClient: most operations build a
 * ServiceRequest from an HTTP method, a bucket, a path, headers and query parameters, then pass it
 * to rgw.execRequest with a response handler that turns the HTTP reply into the returned value.
 * Object paths are "/" plus the URL-encoded key, and headers usually come from makeHeaders, which
 * merges the metadata map with user metadata under an x-amz-meta- prefix. Besides plain put, get,
 * head, delete and listing, it passes multipart uploads to MutilpartUploadOperation and builds
 * signed URLs. It also calls media and image processing paths, wraps local streams in cipher
 * streams from CustomCipher, computes MD5 digests, and loops over batch inputs while recording
 * per-item failures. The client, MIME table and user agent are set once in the constructors and
 * reused by every call, and the user agent goes out either in metadata or as a User-Agent header.
 */
package com.pingan.radosgw.sdk.service.impl;

import com.pingan.radosgw.sdk.RGWPassport;
import com.pingan.radosgw.sdk.common.CompressMode;
import com.pingan.radosgw.sdk.common.RGWClient;
import com.pingan.radosgw.sdk.common.auth.AuthSignData;
import com.pingan.radosgw.sdk.common.http.HttpMethod;
import com.pingan.radosgw.sdk.common.request.RGWRequest;
import com.pingan.radosgw.sdk.common.response.ResponseHandler;
import com.pingan.radosgw.sdk.common.util.MimeTypes;
import com.pingan.radosgw.sdk.common.util.json.JSONObject;
import com.pingan.radosgw.sdk.service.MutilpartUploadOperation;
import com.pingan.radosgw.sdk.service.Pfop;
import com.pingan.radosgw.sdk.service.RadosgwService;
import com.pingan.radosgw.sdk.service.conn.AutoReleaser;
import com.pingan.radosgw.sdk.service.request.AbortMutilpartUploadRequest;
import com.pingan.radosgw.sdk.service.request.ListMultipartUploadsRequest;
import com.pingan.radosgw.sdk.service.request.ListObjectsRequest;
import com.pingan.radosgw.sdk.service.request.ListPartsRequest;
import com.pingan.radosgw.sdk.service.request.MutilpartUploadFileRequest;
import com.pingan.radosgw.sdk.service.request.ServiceRequest;
import com.pingan.radosgw.sdk.service.response.ListMultipartUploadsResponseHandler;
import com.pingan.radosgw.sdk.service.response.ListObjsResponseHandler;
import com.pingan.radosgw.sdk.service.response.ListPartsResponseHandler;
import com.pingan.radosgw.sdk.service.response.ObjectMetadataResponseHandler;
import com.pingan.radosgw.sdk.service.response.PlainTextResponseHandler;
import com.pingan.radosgw.sdk.service.response.PutObjectResultResponseHandler;
import com.pingan.radosgw.sdk.service.response.S3ObjectResponseHandler;
import com.pingan.radosgw.sdk.service.response.SimpleS3ObjectResponseHandler;
import com.pingan.radosgw.sdk.util.CipherMetadata;
import com.pingan.radosgw.sdk.util.CommonUtil;
import com.pingan.radosgw.sdk.util.CustomCipher;
import com.pingan.radosgw.sdk.util.SdkHttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.io.IOUtils;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.BatchPutFile;
import bralalix.com.amazonaws.services.s3.model.BatchPutInputStream;
import bralalix.com.amazonaws.services.s3.model.BatchPutObjectResult;
import bralalix.com.amazonaws.services.s3.model.BatchS3Object;
import bralalix.com.amazonaws.services.s3.model.MultipartUploadListing;
import bralalix.com.amazonaws.services.s3.model.ObjectListing;
import bralalix.com.amazonaws.services.s3.model.ObjectMetadata;
import bralalix.com.amazonaws.services.s3.model.PartListing;
import bralalix.com.amazonaws.services.s3.model.PutObjectResult;
import bralalix.com.amazonaws.services.s3.model.S3Object;
import bralalix.com.amazonaws.services.s3.model.UploadPartRequest;
import bralalix.com.amazonaws.services.s3.model.UploadPartResult;
import bralalix.org.apache.http.HttpResponse;
import bralalix.org.apache.http.NameValuePair;
import bralalix.org.apache.http.client.utils.URLEncodedUtils;
import bralalix.org.apache.http.message.BasicNameValuePair;

public class RadosgwServiceImpl implements RadosgwService {

    /**
     * The buffer size when file io performed.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * object key max length.
     */
    private static final int OBJECT_KEY_MAX_LENGTH = 1024;

    /**
     * DEFAULT_EXPIRE_TIMEOUT (seconds)
     */
    private static final int DEFAULT_EXPIRE_TIMEOUT = 20;

    /**
     * Maps a file name to the Content-Type that the File-based uploads write into the metadata.
     */
    private MimeTypes mimeTypes;
    /**
     * Client shared by every operation here; it sends the requests, signs URLs and is passed to
     * the multipart helpers.
     */
    private RGWClient rgw;
    /**
     * Copied from the passport at construction; later changes to the passport do not reach
     * requests built here.
     */
    private String userAgent;
    private static final String KEY_ALGORITHM = "AES";
    private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
    private static final String EMPTY = "";

    /**
     * The representPathInKey flag is passed straight to RGWClient.getClient; this class never
     * reads it again.
     */
    public RadosgwServiceImpl(RGWPassport passport, boolean representPathInKey) throws AmazonClientException {
        this.rgw = RGWClient.getClient(passport, representPathInKey);

        this.mimeTypes = new MimeTypes();
        this.userAgent = passport.getUserAgent();
    }

    public RadosgwServiceImpl(RGWPassport passport, boolean representPathInKey, String domainName) throws AmazonClientException {
        this.rgw = RGWClient.getClient(passport, representPathInKey);
        this.mimeTypes = new MimeTypes();
        this.userAgent = passport.getUserAgent();
        // A null or empty domain name leaves the client's own domain in place, so this constructor
        // then behaves like the one above.
        if (domainName != null && domainName.length() > 0) {
            this.rgw.setEffectiveDomainName(domainName);
        }
    }

    public RadosgwServiceImpl(RGWPassport passport) throws AmazonClientException {
        // Same as the two-argument constructor with representPathInKey set to false.
        this.rgw = RGWClient.getClient(passport, false);
        this.mimeTypes = new MimeTypes();
        this.userAgent = passport.getUserAgent();
    }

    @Override
    public PutObjectResult putObject(String bucketName, String objectKey, File file) throws AmazonClientException {
        return putObject(bucketName, objectKey, file, new ObjectMetadata());
    }

    @Override
    public PutObjectResult putObject(String bucketName, String objectKey, File file, ObjectMetadata metadata)
            throws AmazonClientException {
        // Only FileNotFoundException is caught here, and it is rethrown as AmazonClientException
        // with the cause attached; errors from validation or execRequest pass through unchanged.
        try {
            CommonUtil.validateKey(objectKey);
            // These setters overwrite whatever Content-Type and Content-Length the caller put in
            // the metadata, so the values always come from the file itself.
            metadata.setContentType(mimeTypes.get(file.getName()));
            metadata.setContentLength(file.length());
            metadata.setUserAgent(userAgent);

            // The stream is opened after the key is validated, so an invalid key throws before any
            // file handle is created.
            InputStream input = new FileInputStream(file);
            ServiceRequest request = makeRequest(HttpMethod.PUT, bucketName, objectKey, metadata);
            request.setInputStream(input);
            return this.rgw.execRequest(request, new PutObjectResultResponseHandler());
        } catch (FileNotFoundException e) {
            throw new AmazonClientException("file not found!", e);
        }
    }

    @Override
    public PutObjectResult putObject(String bucketName, String objectKey, InputStream input)
            throws AmazonClientException {
        return putObject(bucketName, objectKey, input, new ObjectMetadata());
    }

    @Override
    public PutObjectResult putObject(String bucketName, String objectKey, InputStream input, ObjectMetadata metadata)
            throws AmazonClientException {
        CommonUtil.validateKey(objectKey);
        // The check is a case-sensitive map lookup on the exact key "Content-Type"; a caller who
        // stored "content-type" still gets the octet-stream default added beside it. No
        // Content-Length is set on this path, unlike the File overload.
        if (!metadata.getMetadata().containsKey("Content-Type")) {
            metadata.getMetadata().put("Content-Type", "application/octet-stream");
        }
        metadata.setUserAgent(userAgent);

        ServiceRequest request = makeRequest(HttpMethod.PUT, bucketName, objectKey, metadata);
        request.setInputStream(input);
        return this.rgw.execRequest(request, new PutObjectResultResponseHandler());
    }

    @Override
    public S3Object getObject(String bucketName, String objectKey) throws AmazonClientException {
        // Null headers means no extra request headers beyond User-Agent.
        return getObject(bucketName, objectKey, null);
    }

    @Override
    public S3Object getObject(String bucketName, String objectKey, Map<String, String> headers)
            throws AmazonClientException {
        CommonUtil.validateKey(objectKey);
        ServiceRequest request = makeRequest(HttpMethod.GET, bucketName, objectKey, null);
        // User-Agent is set before the caller's headers are copied, so a caller-supplied
        // User-Agent replaces this one.
        request.getHeaders().put("User-Agent", userAgent);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // Content-Type is skipped in any letter case, because a GET sends no body for it
                // to describe.
                if ("Content-Type".equalsIgnoreCase(e.getKey())) {
                    continue;
                }
                request.getHeaders().put(e.getKey(), e.getValue());
            }
        }
        S3Object object = this.rgw.execRequest(request, new S3ObjectResponseHandler());
        // The handler does not fill in bucket and key, so they are copied from the arguments onto
        // the returned object.
        object.setBucketName(bucketName);
        object.setKey(objectKey);
        return object;
    }

    @Override
    public ObjectMetadata headObject(String bucketName, String objectKey) throws AmazonClientException {
        CommonUtil.validateKey(objectKey);
        ServiceRequest request = makeRequest(HttpMethod.HEAD, bucketName, objectKey, null);
        request.getHeaders().put("User-Agent", userAgent);
        return this.rgw.execRequest(request, new ObjectMetadataResponseHandler());
    }

    @Override
    public void deleteObject(String bucketName, String objectKey) throws AmazonClientException {
        CommonUtil.validateKey(objectKey);
        ServiceRequest request = makeRequest(HttpMethod.DELETE, bucketName, objectKey, null);
        request.getHeaders().put("User-Agent", userAgent);
        // Success carries no result, so the handler ignores the response body and returns null;
        // failures are still raised by execRequest.
        this.rgw.execRequest(request, new ResponseHandler<Object>() {
            @Override
            protected Object handleSuccess(RGWRequest request, HttpResponse response) throws AmazonClientException {
                return null;
            }
        });
    }

    @Override
    public ObjectListing listObjects(ListObjectsRequest listObjectsRequest) throws AmazonClientException {

        // The listing is a GET on the bucket root "/", with no User-Agent header and no metadata
        // headers.
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), listObjectsRequest.getBucketName(), "/", new HashMap<String, String>());
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("delimiter", listObjectsRequest.getDelimiter());
        parameters.put("encoding-type", listObjectsRequest.getEncodingType());
        parameters.put("marker", listObjectsRequest.getMarker());
        // A null max-keys stays null instead of becoming the string "null"; the other getters may
        // also give nulls, which are placed in the map as they are.
        parameters.put("max-keys", listObjectsRequest.getMaxKeys() == null ? null : listObjectsRequest.getMaxKeys().toString());
        parameters.put("prefix", listObjectsRequest.getPrefix());

        request.setParameters(parameters);

        return this.rgw.execRequest(request, new ListObjsResponseHandler());
    }

    @Override
    public String getSignedUrl(String bucket, String objectKey) throws AmazonClientException {
        return getSignedUrl(bucket, objectKey, null, DEFAULT_EXPIRE_TIMEOUT);
    }

    @Override
    public String getSignedUrl(String bucket, String objectKey, String contentDisposition) throws AmazonClientException {
        return getSignedUrl(bucket, objectKey, contentDisposition, DEFAULT_EXPIRE_TIMEOUT);
    }

    @Override
    public String getSignedUrl(String bucket, String objectKey, String contentDisposition, long expireSeconds) throws AmazonClientException {

        AuthSignData signData = new AuthSignData();
        signData.setRequestMethod("GET");
        // The key is URL-encoded into the signed path, so the signature covers the encoded form.
        signData.setRequestPath(String.format("/%s", SdkHttpUtils.urlEncode(objectKey, false)));
        signData.setResponseContentDisposition(contentDisposition);
        signData.setBucket(bucket);

        // currentTimeMillis is divided by 1000 before the seconds are added, so the stored "Date"
        // value is epoch seconds plus expireSeconds: at 5,000,000 ms with the default 20 it is
        // 5,000 + 20 = 5,020.
        Date expireDate = new Date(System.currentTimeMillis() / 1000 + expireSeconds);
        signData.getSignData().put("Date", expireDate.getTime() + "");
        return this.rgw.getSignedUrl(signData);
    }

    @Override
    public void close() {
        // Closing delegates to the AutoReleaser instance from getInstance, not to the rgw client
        // held by this object.
        AutoReleaser.getInstance().close();
    }

    /**
     * The single object will be uploaded by multipart mode.
     *
     * @param uploadFileRequest The upload object request.
     */
    @Override
    public void putObjectMultipart(MutilpartUploadFileRequest uploadFileRequest)
            throws AmazonClientException {
        // A new operation object is built for each call around the shared client.
        MutilpartUploadOperation mutilpartUploadOperation = new MutilpartUploadOperation(rgw);
        try {
            mutilpartUploadOperation.upload(uploadFileRequest);
        } catch (AmazonClientException aex) {
            throw aex;
        } catch (Exception ex) {
            throw new AmazonClientException(ex);
        }
    }

    /**
     * 初始化分段上传并获得uploadId
     *
     * @param uploadFileRequest
     * @return
     * @throws AmazonClientException
     */
    @Override
    public String initiateMultipart(MutilpartUploadFileRequest uploadFileRequest)
            throws AmazonClientException {
        // Returns the upload id that uploadObjectPart and completeMultipart expect, so callers
        // must call this first.
        return MutilpartUploadOperation.initiateMultipart(this.rgw, uploadFileRequest);
    }

    /**
     * 上传文件分块数据
     *
     * @param uploadPartRequest
     * @return
     * @throws AmazonClientException
     */
    @Override
    public UploadPartResult uploadObjectPart(UploadPartRequest uploadPartRequest)
            throws AmazonClientException {
        // Each part's UploadPartResult should be kept, because completeMultipart takes the list of
        // them.
        return MutilpartUploadOperation.uploadObjectPart(this.rgw, uploadPartRequest);
    }

    /**
     * 完成分段上传
     *
     * @param uploadId
     * @param uploadPartResults
     * @param uploadFileRequest
     * @throws AmazonClientException
     */
    @Override
    public void completeMultipart(String uploadId, List<UploadPartResult> uploadPartResults,
                                  MutilpartUploadFileRequest uploadFileRequest) throws AmazonClientException {
        // The uploadId and the collected part results from the two calls above are passed on
        // together.
        MutilpartUploadOperation.completeMultipart(this.rgw, uploadId, uploadPartResults, uploadFileRequest);
    }

    /**
     * Abort to upload an object with multipart mode.
     *
     * @param abortRequest The abort request.
     */
    @Override
    public void abortMultipartUpload(AbortMutilpartUploadRequest abortRequest)
            throws AmazonClientException {
        // Same exception handling as putObjectMultipart: client exceptions pass through and all
        // others are wrapped.
        try {
            MutilpartUploadOperation.abortUpload(this.rgw, abortRequest);
        } catch (AmazonClientException aex) {
            throw aex;
        } catch (Exception ex) {
            throw new AmazonClientException(ex);
        }
    }


    /**
     * 查看已初始化但未merge的分段上传任务列表
     *
     * @param request
     * @return
     * @throws AmazonClientException
     */
    @Override
    public MultipartUploadListing listMultipartUploads(ListMultipartUploadsRequest request) throws AmazonClientException {
        // The format string has no placeholder, so the path is just the "?uploads" sub-resource
        // and the bucket name travels only in the ServiceRequest.
        String url = String.format("?uploads", request.getBucketName());
        // A LinkedHashMap keeps the insertion order, so the query string always lists max-uploads,
        // key-marker and upload-id-marker in that order.
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (request.getMaxUploads() != null) {
            params.put("max-uploads", request.getMaxUploads().toString());
        }
        params.put("key-marker", request.getKeyMarker());
        params.put("upload-id-marker", request.getUploadIdMarker());

        // Null values are dropped during encoding; with max 10 and both markers null this gives
        // "max-uploads=10", so the url becomes "?uploads&max-uploads=10".
        String queryString = generateEncodedQueryString(params, false);
        // A null result means every parameter was null, and the url stays "?uploads" with no
        // trailing "&".
        if (queryString != null) {
            url = url + "&" + queryString;
        }

        // Unlike most calls here, the headers are taken from the request object and no User-Agent
        // is added.
        ServiceRequest serviceRequest = new ServiceRequest(HttpMethod.GET.toString(), request.getBucketName(), url, request.getHeaders());

        return this.rgw.execRequest(serviceRequest, new ListMultipartUploadsResponseHandler());
    }


    /**
     * 查询上传的分块数据
     *
     * @param request
     * @return
     * @throws AmazonClientException
     */
    @Override
    public PartListing listParts(ListPartsRequest request) throws AmazonClientException {
        // A null uploadId is rejected before any request is built, because listing parts needs to
        // know which upload to list.
        if (request.getUploadId() == null) {
            throw new AmazonClientException("uploadId can't be null");
        }
        String url = String.format("/%s",
                SdkHttpUtils.urlEncode(request.getKey(), false));

        ServiceRequest serviceRequest = new ServiceRequest(HttpMethod.GET.toString(), request.getBucketName(), url, request.getHeaders());
        // uploadId is always sent, while max-parts and part-number-marker are added only when set;
        // "" + value turns the numbers into strings.
        serviceRequest.getParameters().put("uploadId", request.getUploadId());

        if (request.getMaxParts() != null) {
            serviceRequest.getParameters().put("max-parts", "" + request.getMaxParts());
        }
        if (request.getPartNumberMarker() != null) {
            serviceRequest.getParameters().put("part-number-marker", "" + request.getPartNumberMarker());
        }
        return this.rgw.execRequest(serviceRequest, new ListPartsResponseHandler());
    }

    @Override
    public PutObjectResult putAndCompressObject(String bucket, String objectKey, File localFile,
                                                ObjectMetadata metadata, CompressMode mode) throws AmazonClientException {

        try {
            CommonUtil.validateKey(objectKey);
            // As in the File putObject, the caller's content type and length are overwritten from
            // the file.
            metadata.setContentType(mimeTypes.get(localFile.getName()));
            metadata.setContentLength(localFile.length());
            metadata.setUserAgent(userAgent);
            InputStream input = new FileInputStream(localFile);

            // The request is built by hand instead of through makeRequest, because the path adds
            // "/compressUpload/" and the mode's value after the encoded key.
            Map<String, String> headers = makeHeaders(metadata);
            ServiceRequest request = new ServiceRequest(HttpMethod.PUT.toString(), bucket,
                    String.format("/%s/compressUpload/%s", SdkHttpUtils.urlEncode(objectKey, false), mode.value), headers);
            request.setInputStream(input);
            return this.rgw.execRequest(request, new PutObjectResultResponseHandler());
        } catch (FileNotFoundException e) {
            throw new AmazonClientException("file not found!", e);
        }
    }

    @Override
    public S3Object getAndUncompressObject(String bucket, String objectKey) throws AmazonClientException {

        CommonUtil.validateKey(objectKey);
        // Null metadata gives the headers of an empty ObjectMetadata.
        Map<String, String> headers = makeHeaders(null);
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.toString(), bucket,
                String.format("/%s/uncompressDownload", SdkHttpUtils.urlEncode(objectKey, false)), headers);
        request.getHeaders().put("User-Agent", userAgent);
        S3Object object = this.rgw.execRequest(request, new S3ObjectResponseHandler());
        // Only the bucket is set on the result; the key is left as the response handler set it.
        object.setBucketName(bucket);
        return object;
    }


    private ServiceRequest makeRequest(HttpMethod method, String bucketName, String objectKey, ObjectMetadata metadata)
            throws AmazonClientException {
        // Builds the headers first, then the path "/" plus the encoded key; for example, key
        // "a.txt" gives "/a.txt".
        Map<String, String> headers = makeHeaders(metadata);
        return new ServiceRequest(method.toString(), bucketName,
                String.format("/%s", SdkHttpUtils.urlEncode(objectKey, false)), headers);
    }

    private Map<String, String> makeHeaders(ObjectMetadata metadata) {
        // A TreeMap sorts the headers by key with case-sensitive string order, so the header order
        // is the same on every call for the same metadata.
        Map<String, String> sortedHeaders = new TreeMap<String, String>();

        if (metadata == null) {
            // Lets read-only calls pass null and still get the headers of a default
            // ObjectMetadata.
            metadata = new ObjectMetadata();
        }

        sortedHeaders.putAll(metadata.getMetadata());
        // User metadata is added after the raw metadata, so a user key "x" overrides a raw
        // "x-amz-meta-x" entry with the same name.
        sortedHeaders.putAll(makeUserMetaHeaders(metadata.getUserMetadata()));
        return sortedHeaders;
    }

    private Map<String, String> makeUserMetaHeaders(Map<String, String> userMeta) {
        Map<String, String> result = new HashMap<String, String>();
        for (String key : userMeta.keySet()) {
            // Each key gets the prefix, so "owner" becomes "x-amz-meta-owner"; the values are
            // copied unchanged.
            result.put("x-amz-meta-" + key, userMeta.get(key));
        }
        return result;
    }

    /**
     * 根据对应的id和cluster拼接生成新的id
     *
     * @param objectID
     * @param clusterID
     * @return
     * @throws AmazonClientException
     */
    public String getObjectKeyWithCluster(String objectID, String clusterID) throws AmazonClientException {
        // Both parts must be non-null and non-empty; the value is appended to the message, so it
        // reads "...empty" followed by "null" or nothing.
        if (objectID == null || objectID.length() == 0) {
            throw new AmazonClientException("id format is error ! it's empty" + objectID);
        }
        if (clusterID == null || clusterID.length() == 0) {
            throw new AmazonClientException("clusterID format is error ! it's empty" + clusterID);
        }
        // The result is plain concatenation with no separator: "abc" and "01" give "abc01".
        return objectID + clusterID;
    }


    /**
     * Verify the object key.
     *
     * @param objectKey object key to be verify.
     * @throws AmazonClientException If the object key is null or empty, starts with '/' or '\', or is longer
     *                               than 1024 bytes when utf-8 encoded, a AmazonClientException is thrown.
     */
    private void verifyObjectKey(String objectKey) throws AmazonClientException {
        if (objectKey == null || objectKey.length() == 0) {
            throw new AmazonClientException("The object key parameter must be specified.");
        }

        byte[] bytes = null;
        try {
            // Length is checked in UTF-8 bytes, not characters, so non-ASCII keys reach the limit
            // sooner.
            bytes = objectKey.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new AmazonClientException(String.format(
                    "The object key %s is invalid.", objectKey));
        }

        char[] keyChars = objectKey.toCharArray();

        // The emptiness check above ensures there is a first character to read here.
        char firstKeyChar = keyChars[0];
        if (firstKeyChar == '/' || firstKeyChar == '\\') {
            throw new AmazonClientException(String.format(
                    "The object key %s is invalid.", objectKey));
        }

        // For example, 400 characters of three bytes each give 1,200 bytes, which is over the
        // 1,024 limit, while 1,024 single-byte characters are accepted.
        if (bytes.length > OBJECT_KEY_MAX_LENGTH) {
            throw new AmazonClientException(String.format(
                    "The object key %s is invalid.", objectKey));
        }
    }

    @Override
    public String getObjectKey(String bucketName)
            throws AmazonClientException {
        // The bucket name is not used; the key is a random UUID with its dashes removed, which
        // leaves 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * generate query string
     *
     * @param params parameters
     * @param forSign if for sign, will sort the parameters by Map's key
     * @return the encoded string
     */
    private String generateEncodedQueryString(Map<String, String> params, boolean forSign) {
        // For signing, the parameters are copied into a TreeMap so they come out sorted by key; a
        // map that is already a TreeMap is used as it is.
        if (forSign && !(params instanceof TreeMap)) {
            params = new TreeMap<String, String>(params);
        }
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are left out entirely instead of being sent as an empty value.
            if (entry.getValue() == null) {
                continue;
            }
            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        // Returns null instead of an empty string when nothing is left, and callers test for null
        // before adding a separator.
        if (nameValuePairs.size() <= 0) {
            return null;
        }
        // Form-style UTF-8 encoding joins the pairs with "&"; for example, upload-id-marker "a b"
        // is written as "upload-id-marker=a+b".
        return URLEncodedUtils.format(nameValuePairs, "UTF-8");
    }


    @Override
    public S3Object transCodingMedia(String bucket, String objectKey, String format, String notifyURL) throws AmazonClientException {
        // The target key is generated before the request so it can go in the parameters and on the
        // returned object.
        String transedObjectKey = getObjectKey(bucket);
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), bucket, "/pfop", new HashMap<String, String>(), true);
        request.getParameters().put("bucket", bucket);
        request.getParameters().put("oriObjectKey", objectKey);
        // mediaType is always "mp3" here, whatever the format argument says; format goes out as
        // fops.
        request.getParameters().put("mediaType", "mp3");
        request.getParameters().put("transedObjectKey", transedObjectKey);
        request.getParameters().put("fops", format);
        request.getParameters().put("notifyURL", notifyURL);

        request.getHeaders().put("User-Agent", userAgent);
        S3Object object = this.rgw.execRequest(request, new SimpleS3ObjectResponseHandler());
        object.setBucketName(bucket);
        // The returned object carries the generated target key, not the source key.
        object.setKey(transedObjectKey);
        return object;
    }

    @Override
    public S3Object getVedioFrame(String bucket, String objectKey, String format) throws AmazonClientException {

        // Same "/pfop" endpoint as transCodingMedia, but with no target key and no mediaType, and
        // the result keeps the source key.
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), bucket, "/pfop", new HashMap<String, String>(), true);
        request.getParameters().put("bucket", bucket);
        request.getParameters().put("oriObjectKey", objectKey);
        request.getParameters().put("fops", format);

        request.getHeaders().put("User-Agent", userAgent);
        S3Object object = this.rgw.execRequest(request, new SimpleS3ObjectResponseHandler());
        object.setBucketName(bucket);
        object.setKey(objectKey);
        return object;
    }


    /**
     * 查询转码音视频信息
     *
     * @param bucket
     * @param objectKey
     * @return
     * @throws AmazonClientException
     */
    @Override
    public String getMediaInfo(String bucket, String objectKey) throws AmazonClientException {
        // The bucket goes into this path unencoded while the key is URL-encoded.
        String path = String.format("/avinfo/%s/%s", bucket, SdkHttpUtils.urlEncode(objectKey, false));
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.name(), bucket, path, new HashMap<String, String>(), true);
        request.getHeaders().put("User-Agent", userAgent);
        return this.rgw.execRequest(request, new PlainTextResponseHandler());
    }

    /**
     * 图像处理--缩略操作, 参考 getImageViewUrl
     *
     * @param bucket
     * @param objectKey
     * @param mode
     * @param width
     * @param height
     * @param imageFormat
     * @return
     * @throws AmazonClientException
     */
    @Override
    public S3Object getImageView(String bucket, String objectKey, String mode, int width, int height, String imageFormat)
            throws AmazonClientException {
        // The path is built by the private getImageViewUrl overload below, not by the public
        // signed-URL method of the same name.
        String path = getImageViewUrl(bucket, objectKey, mode, width, height, imageFormat);
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.toString(), bucket, path, makeHeaders(null));
        request.getHeaders().put("User-Agent", userAgent);
        return this.rgw.execRequest(request, new S3ObjectResponseHandler());
    }

    /**
     * generate image view url(with out authrozration)
     * @param objectKey
     * @param mode
     * @param width
     * @param height
     * @param imageFormat
     * @return
     */
    private String getImageViewUrl(String bucket, String objectKey, String mode, int width, int height, String imageFormat) {
        StringBuilder pathSb = new StringBuilder();
        pathSb.append(String.format("/%s/imageView/%s", SdkHttpUtils.urlEncode(objectKey, false), mode));
        // Zero width or height leaves out its segment; for key "cat.jpg", mode "1", width 200,
        // height 0 and format "png" the path is "/cat.jpg/imageView/1/w/200/format/png".
        if (width != 0) {
            pathSb.append(String.format("/w/%s", width));
        }
        if (height != 0) {
            pathSb.append(String.format("/h/%s", height));
        }
        // A format that is empty after trimming is left out, but a non-blank one is appended
        // without trimming.
        if (imageFormat != null && !EMPTY.equals(imageFormat.trim())) {
            pathSb.append(String.format("/format/%s", imageFormat));
        }

        return pathSb.toString();
    }


    /**
     * 图像处理--裁剪
     *
     * @param bucket
     * @param objectKey
     * @param width
     * @param height
     * @return
     * @throws AmazonClientException
     */
    @Override
    public S3Object getCutImage(String bucket, String objectKey, int width, int height) throws AmazonClientException {

        // Both numbers are always written, zeros included; for example, 100 by 50 gives
        // "/cat.jpg/cut/100/50" for key "cat.jpg".
        String path = String.format("/%s/cut/%s/%s", SdkHttpUtils.urlEncode(objectKey, false), width, height);
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.toString(), bucket, path, makeHeaders(null));
        request.getHeaders().put("User-Agent", userAgent);
        return this.rgw.execRequest(request, new S3ObjectResponseHandler());

    }


    /**
     * 获取图片信息
     *
     * @param bucket
     * @param objectKey
     * @return
     * @throws AmazonClientException
     */
    @Override
    public String getImageInfo(String bucket, String objectKey) throws AmazonClientException {
        String path = String.format("/imageInfo/%s/%s", bucket, SdkHttpUtils.urlEncode(objectKey, false));
        // This image query sends no User-Agent header, unlike getMediaInfo.
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.toString(), bucket, path, makeHeaders(null), true);
        return this.rgw.execRequest(request, new PlainTextResponseHandler());
    }

    /**
     * 根据转码key删除音视频在cosmos中的对象
     *
     * @param bucket
     * @param convertedKey
     * @throws AmazonClientException
     */
    @Override
    public void deleteMediaByCK(String bucket, String convertedKey) throws AmazonClientException {

        // convertedKey and bucket go as query parameters on a DELETE to "/deleteByCK".
        ServiceRequest request = new ServiceRequest(HttpMethod.DELETE.toString(), bucket, "/deleteByCK", makeHeaders(null), true);
        request.getHeaders().put("User-Agent", userAgent);
        request.getParameters().put("convertedKey", convertedKey);
        request.getParameters().put("bucket", bucket);
        String result = this.rgw.execRequest(request, new PlainTextResponseHandler());
        JSONObject jsonObject = new JSONObject(result);
        // The reply is JSON; any status other than "SUCCESS" in any letter case becomes an
        // exception carrying the server's message field.
        if (!"SUCCESS".equalsIgnoreCase(String.valueOf(jsonObject.get("status")))) {
            String message = String.valueOf(jsonObject.get("message"));
            throw new AmazonClientException(message);
        }
    }

    /**
     * 根据转码的key查询转码对象key值
     *
     * @param bucket
     * @param convertedKeys
     * @return
     * @throws AmazonClientException
     */
    @Override
    public String queryMediaByCKs(String bucket, List<String> convertedKeys) throws AmazonClientException {
        // An empty list is rejected before any request is made.
        if (convertedKeys.size() <= 0) {
            throw new AmazonClientException("empty convered keys.");
        }

        String cKeys = EMPTY;
        // The keys are joined with commas and no trailing comma: ["a", "b", "c"] gives "a,b,c".
        for (int i = 0; i < convertedKeys.size(); i++) {
            cKeys += convertedKeys.get(i);
            if (i < convertedKeys.size() - 1) {
                cKeys += ",";
            }
        }

        ServiceRequest request = new ServiceRequest(HttpMethod.GET.toString(), bucket, "/queryByCKs", makeHeaders(null), true);
        request.getHeaders().put("User-Agent", userAgent);
        request.getParameters().put("convertedKeys", cKeys);
        request.getParameters().put("bucket", bucket);
        String result = this.rgw.execRequest(request, new PlainTextResponseHandler());
        JSONObject jsonObject = new JSONObject(result);
        // Same status check as deleteMediaByCK.
        if (!"SUCCESS".equalsIgnoreCase(String.valueOf(jsonObject.get("status")))) {
            String message = String.valueOf(jsonObject.get("message"));
            throw new AmazonClientException(message);
        }
        // responseData is returned as its string form, or null when the JSON holds null for it.
        Object jsonArrObj = jsonObject.get("responseData");
        if (jsonArrObj == null) {
            return null;
        } else {
            return String.valueOf(jsonArrObj);
        }
    }


    @Override
    public InputStream encryptInputStream(InputStream inputStream, String keySource) throws AmazonClientException {
        CustomCipher customCipher = new CustomCipher();
        // The returned stream encrypts lazily as the caller reads it; nothing is read here.
        Cipher cipher = customCipher.initAESCipher(keySource, Cipher.ENCRYPT_MODE);
        return new CipherInputStream(inputStream, cipher);
    }

    @Override
    public InputStream encryptFile(File file, String keySource) throws AmazonClientException {
        try {
            // The file stream is owned by the returned CipherInputStream, and closing that stream
            // closes the file.
            InputStream inputStream = new FileInputStream(file);
            CustomCipher customCipher = new CustomCipher();
            Cipher cipher = customCipher.initAESCipher(keySource, Cipher.ENCRYPT_MODE);
            return new CipherInputStream(inputStream, cipher);
        } catch (FileNotFoundException e) {
            throw new AmazonClientException("file not found!", e);
        }
    }

    @Override
    public InputStream encryptInputStream(InputStream inputStream, String keySource, CipherMetadata cipherMetadata) throws AmazonClientException {
        CustomCipher customCipher = new CustomCipher();
        // The metadata is set before initAESCipher so the cipher is built with it.
        customCipher.setCipherMetadata(cipherMetadata);
        Cipher cipher = customCipher.initAESCipher(keySource, Cipher.ENCRYPT_MODE);

        return new CipherInputStream(inputStream, cipher);
    }

    @Override
    public InputStream encryptFile(File file, String keySource, CipherMetadata cipherMetadata) throws AmazonClientException {
        try {
            InputStream inputStream = new FileInputStream(file);
            CustomCipher customCipher = new CustomCipher();
            customCipher.setCipherMetadata(cipherMetadata);
            Cipher cipher = customCipher.initAESCipher(keySource, Cipher.ENCRYPT_MODE);
            return new CipherInputStream(inputStream, cipher);
        } catch (FileNotFoundException e) {
            throw new AmazonClientException("file not found!", e);
        }
    }

    @Override
    public InputStream decryptInputStream(InputStream inputStream, String keySource) throws AmazonClientException {
        CustomCipher customCipher = new CustomCipher();
        // Decryption mirrors encryptInputStream, with the same key source and the cipher in
        // DECRYPT_MODE.
        Cipher cipher = customCipher.initAESCipher(keySource, Cipher.DECRYPT_MODE);
        return new CipherInputStream(inputStream, cipher);
    }

    @Override
    public InputStream decryptFile(File file, String keySource) throws AmazonClientException {
        try {
            InputStream inputStream = new FileInputStream(file);
            CustomCipher customCipher = new CustomCipher();
            Cipher cipher = customCipher.initAESCipher(keySource, Cipher.DECRYPT_MODE);
            return new CipherInputStream(inputStream, cipher);
        } catch (FileNotFoundException e) {
            throw new AmazonClientException("file not found!", e);
        }
    }

    @Override
    public InputStream decryptInputStream(InputStream inputStream, String keySource, CipherMetadata cipherMetadata) throws AmazonClientException {
        CustomCipher customCipher = new CustomCipher();
        // The metadata should match what was used to encrypt, or the decrypted bytes will not be
        // the original ones.
        customCipher.setCipherMetadata(cipherMetadata);
        Cipher cipher = customCipher.initAESCipher(keySource, Cipher.DECRYPT_MODE);
        return new CipherInputStream(inputStream, cipher);
    }

    @Override
    public InputStream decryptFile(File file, String keySource, CipherMetadata cipherMetadata) throws AmazonClientException {
        try {
            InputStream inputStream = new FileInputStream(file);
            CustomCipher customCipher = new CustomCipher();
            customCipher.setCipherMetadata(cipherMetadata);
            Cipher cipher = customCipher.initAESCipher(keySource, Cipher.DECRYPT_MODE);
            return new CipherInputStream(inputStream, cipher);
        } catch (FileNotFoundException e) {
            throw new AmazonClientException("file not found!", e);
        }
    }

    @Override
    public List<BatchPutObjectResult> batchPutObject(String bucketName, BatchPutFile[] batchPutFiles)
            throws AmazonClientException {
        // A null or empty array is rejected as a whole, before any upload.
        if (batchPutFiles == null || batchPutFiles.length == 0) {
            throw new AmazonClientException("batch putted files are blank!");
        }
        List<BatchPutObjectResult> batchPutObjectResultList = new ArrayList<BatchPutObjectResult>();

        for (BatchPutFile putFile : batchPutFiles) {
            BatchPutObjectResult batchPutObjectResult = new BatchPutObjectResult();
            // Only AmazonClientException is caught, so a failed item is recorded and the loop goes
            // on; any other exception stops the batch and loses the results so far.
            try {
                PutObjectResult putObjectResult = putObject(bucketName, putFile.getObjectKey(), putFile.getFile(), putFile.getMetadata());
                batchPutObjectResult.setPutObjectResult(putObjectResult);
            } catch (AmazonClientException e) {
                batchPutObjectResult.setSuccessFlag(false);
                batchPutObjectResult.setMessage(e.getMessage());
            }
            // The key is set on every result, failed or not, and results stay in input order.
            batchPutObjectResult.setObjectKey(putFile.getObjectKey());
            batchPutObjectResultList.add(batchPutObjectResult);
        }
        return batchPutObjectResultList;
    }

    @Override
    public List<BatchPutObjectResult> batchPutObject(String bucketName, BatchPutInputStream[] batchPutInputStreams)
            throws AmazonClientException {
        // Same contract as the File batch: an empty input throws, and per-item client errors are
        // recorded.
        if (batchPutInputStreams == null || batchPutInputStreams.length == 0) {
            throw new AmazonClientException("batch putted inputStreams are blank!");
        }
        List<BatchPutObjectResult> batchPutObjectResultList = new ArrayList<BatchPutObjectResult>();

        for (BatchPutInputStream putInputStream : batchPutInputStreams) {

            BatchPutObjectResult batchPutObjectResult = new BatchPutObjectResult();
            try {
                // Each item goes through the stream putObject, so a missing Content-Type defaults
                // to application/octet-stream.
                PutObjectResult putObjectResult = putObject(bucketName, putInputStream.getObjectKey(), putInputStream.getInputStream(),
                        putInputStream.getMetadata());
                batchPutObjectResult.setPutObjectResult(putObjectResult);
            } catch (AmazonClientException e) {
                batchPutObjectResult.setSuccessFlag(false);
                batchPutObjectResult.setMessage(e.getMessage());
            }
            batchPutObjectResult.setObjectKey(putInputStream.getObjectKey());

            batchPutObjectResultList.add(batchPutObjectResult);
        }

        return batchPutObjectResultList;
    }

    @Override
    public List<BatchS3Object> batchGetObject(String bucketName, String[] objectKeys) throws AmazonClientException {
        // Null or empty key arrays are rejected before any download.
        if (objectKeys == null || objectKeys.length == 0) {
            throw new AmazonClientException("batch objectKey are blank!");
        }
        List<BatchS3Object> batchS3ObjectList = new ArrayList<BatchS3Object>();

        for (String objectKey : objectKeys) {
            BatchS3Object batchS3Object = new BatchS3Object();
            try {
                // Each S3Object holds an open response; closing its content is left to the caller.
                S3Object s3Object = getObject(bucketName, objectKey);
                batchS3Object.setS3Object(s3Object);
            } catch (AmazonClientException e) {
                batchS3Object.setSuccessFlag(false);
                batchS3Object.setMessage(e.getMessage());
            }
            batchS3Object.setKey(objectKey);
            batchS3ObjectList.add(batchS3Object);
        }
        return batchS3ObjectList;
    }


    @Override
    public String getFileMD5(File file) throws AmazonClientException {
        InputStream inputStream = null;
        try {
            // The opened stream is closed by the InputStream overload's finally block.
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new AmazonClientException("File not found!", e);
        }
        return getFileMD5(inputStream);
    }

    @Override
    public String getFileMD5(InputStream inputStream) throws AmazonClientException {
        // The stream is read in 1,024-byte chunks; the chunk size only affects how many reads are
        // made, not the digest.
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            //read text and generate MD5
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // The DigestInputStream is never closed itself; the finally block closes the stream it
            // wraps.
            @SuppressWarnings("resource")
            DigestInputStream digestInputStream = new DigestInputStream(inputStream, messageDigest);
            // Reading to end of stream is what feeds the digest; the loop body is empty because
            // the bytes are only needed for their effect on the MessageDigest.
            while (digestInputStream.read(buffer) > -1) {
            }
            messageDigest = digestInputStream.getMessageDigest();
            // MD5 always yields 16 bytes, which are then turned into a hex string.
            byte[] resultByteArray = messageDigest.digest();

            return CommonUtil.toHexString(resultByteArray);
        } catch (Exception e) {
            throw new AmazonClientException("Get File MD5 Error !", e);
        } finally {
            // The caller's stream is closed in every case, so it cannot be read again after this
            // call.
            IOUtils.closeQuietly(inputStream);
        }
    }


    public String getHeadSign() {
        return null;
    }

    @Override
    public String getSign(AuthSignData signData) throws AmazonClientException {
        // Signing is left wholly to the client; no headers or parameters are added here.
        return this.rgw.sign(signData);
    }

    @Override
    public List<BatchS3Object> batchDelObject(String bucketName, String[] objectKeys) throws AmazonClientException {
        // Only null is rejected here; an empty key array is allowed and returns an empty list,
        // unlike the other batch methods.
        if (bucketName == null || objectKeys == null) {
            throw new AmazonClientException("batch bucketName or objectKey is blank!");
        }
        List<BatchS3Object> batchS3ObjectList = new ArrayList<BatchS3Object>();

        for (String objectKey : objectKeys) {
            BatchS3Object batchS3Object = new BatchS3Object();
            try {
                // A successful delete leaves the entry with just its key and no S3Object.
                deleteObject(bucketName, objectKey);
            } catch (AmazonClientException e) {
                batchS3Object.setSuccessFlag(false);
                batchS3Object.setMessage(e.getMessage());
            }
            batchS3Object.setKey(objectKey);
            batchS3ObjectList.add(batchS3Object);
        }
        return batchS3ObjectList;
    }

    @Override
    public String pfop(Pfop pfop) throws AmazonClientException {
        // A POST on the source bucket's "/pfop" path, whose parameters all come from pfop.build();
        // no User-Agent header is set.
        ServiceRequest request = new ServiceRequest(HttpMethod.POST.name(), pfop.getSrcBucket(), "/pfop", new HashMap<String, String>(), true);
        request.getParameters().putAll(pfop.build());
        return this.rgw.execRequest(request, new PlainTextResponseHandler());
    }

    @Override
    public String prefop(String bucket, String persistentId) throws AmazonClientException {
        ServiceRequest request = new ServiceRequest(HttpMethod.GET.toString(), bucket, "/pfop/record", makeHeaders(null), true);
        request.getHeaders().put("User-Agent", userAgent);
        // Looks up a processing record by the persistentId, which is sent as a query parameter.
        request.getParameters().put("persistentId", persistentId);
        return this.rgw.execRequest(request, new PlainTextResponseHandler());
    }

    @Override
    public String getImageViewUrl(String bucket, String objectKey, String contentDisposition, Long expireSeconds, String formatOps) throws AmazonClientException {
        StringBuilder pathSb = new StringBuilder();
        // Only the key is URL-encoded; formatOps is appended as given, so the caller must pass it
        // already in path form.
        pathSb.append("/").append(SdkHttpUtils.urlEncode(objectKey, false));
        if (formatOps != null && !EMPTY.equals(formatOps)) {
            pathSb.append("/").append(formatOps);
        }

        AuthSignData signData = new AuthSignData();
        signData.setBucket(bucket);
        signData.setRequestMethod("GET");
        signData.setRequestPath(pathSb.toString());
        signData.setResponseContentDisposition(contentDisposition);

        // A null expireSeconds falls back to the 20-second default; the stored value is epoch
        // seconds plus the timeout, as in getSignedUrl.
        Date expireDate = new Date(System.currentTimeMillis() / 1000 + (expireSeconds == null ? DEFAULT_EXPIRE_TIMEOUT : expireSeconds));
        signData.getSignData().put("Date", expireDate.getTime() + "");
        return this.rgw.getSignedUrl(signData);
    }
}
