/*
 * Resolves a request path against a fixed table of URI templates to find its bucket and build the
 * canonical string to sign. parseRequest parses and normalizes the URI, feeds query parameters
 * into the RequestParamGetter, keeps a leading value-less parameter as the sub-resource, and asks
 * getMatchesResult for the best template. From that match it either reads the bucket out of the
 * path or splices the given bucket into a bucket-less path, then appends the template's sign
 * parameters. The table and its fragment objects belong to the helper instance, and every match
 * rewrites fragment offsets that UrlUtilities reads later, so key decoding should follow the parse
 * whose offsets it needs.
 */
package com.pingan.radosgw.sdk.common.auth;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.org.apache.http.Consts;
import bralalix.org.apache.http.NameValuePair;
import bralalix.org.apache.http.client.utils.URLEncodedUtils;

public class UriRegxEntityHelper
{
    /**
     * Table order matters: getMatchesResult returns the first hit when neither the request nor the
     * template has parameters, and keeps the earlier entry on a full tie; for example a GET
     * matched by both get object and List Parts stops at get object, which comes first, when no
     * parameters are present.
     */
    private final UriRegxEntity[] URI_ENTITIES = new UriRegxEntity[]{
            
            //StartMultipartUpload
            new UriRegxEntity(Arrays.asList("POST"), "/{bucket}/{key}?uploads", null),
            
            //UploadPart
            new UriRegxEntity(Arrays.asList("PUT"), "/{bucket}/{key}", Arrays.asList("partNumber", "uploadId")),
            
            //CompleteMultipartUpload
            new UriRegxEntity(Arrays.asList("POST"), "/{bucket}/{key}", Arrays.asList("uploadId")),

            //CopyPart
            new UriRegxEntity(Arrays.asList("POST"), "/{bucket}/{key}", Arrays.asList("partNumber", "uploadId")),

            //AbortMultipartUpload
            new UriRegxEntity(Arrays.asList("DELETE"), "/{bucket}/{key}", Arrays.asList("uploadId")),

            //put object
            new UriRegxEntity(Arrays.asList("PUT"), "/{bucket}/{key}", null),
            
            //get object
            new UriRegxEntity(Arrays.asList("GET"), "/{bucket}/{key}", null),
            
            //HEAD object
            new UriRegxEntity(Arrays.asList("HEAD"), "/{bucket}/{key}", null),
            
            //DELETE
            new UriRegxEntity(Arrays.asList("DELETE"), "/{bucket}/{key}", null),
            
            //list objects
            new UriRegxEntity(Arrays.asList("GET"), "/{bucket}", null),
            
            //mkblk
            new UriRegxEntity(Arrays.asList("GET", "POST", "PUT"), "/mkblk/{bucket}/{key}/{blockIndex}", null),
            
            //bput
            new UriRegxEntity(Arrays.asList("POST", "PUT"), "/bput/{bucket}/{key}/{context}/{offset}", null),
            
            //mkfile
            new UriRegxEntity(Arrays.asList("POST", "PUT"), "/mkfile/{bucket}/{key}", Arrays.asList("md5")),
            
            //List Multipart Uploads
            new UriRegxEntity(Arrays.asList("GET"), "/{bucket}?uploads", null),
            
            //List Parts
            new UriRegxEntity(Arrays.asList("GET"), "/{bucket}/{key}", Arrays.asList("uploadId")),
            
            //compression upload
            new UriRegxEntity(Arrays.asList("PUT"), "/{bucket}/{key}/compressUpload/{compressMode}", null),
            
            //uncompression download
            new UriRegxEntity(Arrays.asList("GET"), "/{bucket}/{key}/uncompressDownload", null),
            
            //pfop
            new UriRegxEntity(Arrays.asList("GET"), "/pfop", Arrays.asList("bucket", "oriObjectKey")).setBucketAsParam(true),
            
            //pfop status check
            new UriRegxEntity(Arrays.asList("GET"), "/pfop", Arrays.asList("bucket", "oriObjectKey", "transedObjectKey")).setBucketAsParam(true),
            
            new UriRegxEntity(Arrays.asList("POST"), "/pfop", Arrays.asList("sourceType", "bucket", "key", "force", "notifyURL", "fops")),
            
            //movie avinfo
            new UriRegxEntity(Arrays.asList("GET"), "/avinfo/{bucket}/{key}", null),
            
            //image
            new UriRegxEntity(Arrays.asList("GET"), "/{bucket}/{key}/imageView/*", null),
            new UriRegxEntity(Arrays.asList("GET"), "/{bucket}/{key}/thumbnail/{format}", null),
            new UriRegxEntity(Arrays.asList("GET"), "/{bucket}/{key}/cut/{width}/{height}", null),
            new UriRegxEntity(Arrays.asList("GET"), "/imageInfo/{bucket}/{key}", null),
            
            //ck: converted key
            new UriRegxEntity(Arrays.asList("DELETE"), "/deleteByCK", Arrays.asList("bucket", "convertedKey")).setBucketAsParam(true),
            new UriRegxEntity(Arrays.asList("GET"), "/queryByCKs", Arrays.asList("bucket", "convertedKey")).setBucketAsParam(true),
            
            //persistent record
            new UriRegxEntity(Arrays.asList("GET"), "/pfop/record", Arrays.asList("persistentId")).setSupport5LevelDomain(false),
            
            new UriRegxEntity(Arrays.asList("GET"), "/cdnauth/{bucket}/{objectKey}", null),
    };
    
    public UriRegxEntityHelper(String uriWithQueryString, String method, boolean bucketInUri, String bucket) throws AmazonClientException
    {}
    
    public UriRegxEntityHelper()
    {
    }
    
    
    public RequestInfo parseRequest(String method, String uriWithQueryString, boolean bucketInUri, String bucket, RequestParamGetter paramGetter) throws AmazonClientException
    {
        URI uri = null;
        try {
           // normalize() collapses . and .. segments before matching; a string java.net.URI
           // rejects becomes an AmazonClientException carrying the parser's message.
           uri = new URI(uriWithQueryString).normalize();
        } catch (URISyntaxException e) {
            throw new AmazonClientException(e.getMessage());
        }
        
        // Parameters written without = have null values and are dropped here, so a bare
        // sub-resource such as uploads never reaches paramGetter.
        Map<String, String> queryStringParams = getQueryParams(uri, true);
        if (paramGetter != null) {
            paramGetter.addParams(queryStringParams);
        }
        
        RequestInfo info = new RequestInfo();

        String requestPath = uri.getRawPath();
        // getQuery returns the decoded query, so the sub-resource is taken in decoded form while
        // the path stays raw.
        String subResouce = getSubResource(uri.getQuery());
        
        String uriToSign = requestPath;
        if(subResouce != null){
            uriToSign = uriToSign + "?" + subResouce;
        }
        // Lookup uses only the path plus sub-resource; the other query parameters take part only
        // through paramGetter's counts.
        UriMatchResult result = getMatchesResult(method, uriToSign, bucketInUri, paramGetter);
        if(result == null){
            throw new AmazonClientException(404, "not a validate uri: " + uriWithQueryString);
        }
        info.setMatchResult(result);
        
        // With the bucket in the path it is read from the match; otherwise the caller's bucket is
        // spliced into the path and that padded path becomes the base of the string to sign.
        if (bucketInUri) {
            info.setUriWithBucket(uriToSign);
            bucket = getBucketName(method, uriToSign, paramGetter, result);
        } else {
            info.setUriWithoutBucket(uriToSign);
            info.setUriWithBucket(getUriWithBucket(bucket, uriToSign, result));
            uriToSign = info.getUriWithBucket();
        }
        info.setBucket(bucket);
        
        //将那些需要参与签名的参数加入到 uri 中用于签名计算
        String qString = "";
        if (paramGetter != null) {
            // Sign parameters come in the sorted order set by the UriRegxEntity constructor, and
            // absent or empty values are skipped; for PUT /b/k?partNumber=1&uploadId=u won by
            // UploadPart, with paramGetter returning 1 and u, the result is
            // /b/k?partNumber=1&uploadId=u.
            for (String paramName : result.getUriRegxEntity().getSignParams()) {
                String paramValue = paramGetter.getParam(paramName);
                if (paramValue != null && paramValue.length() > 0) {
                    if (qString.length() > 0) {
                        qString += "&";
                    }
                    qString += paramName + "=" + paramValue;
                }
            }
        }
        
        if(qString.length() > 0){
            // A sub-resource has already supplied the ?, so sign parameters then follow with &,
            // giving forms like /b/k?sub&name=value.
            if(subResouce != null){
                uriToSign = uriToSign + "&" + qString;
            }else {
                uriToSign = uriToSign + "?" + qString;
            }
        }
        info.setUriToSign(uriToSign);
        
        return info;
    }
    
    public static Map<String, String> getQueryParams(URI uri, boolean ignorEmptyValue)
    {
        // URLEncodedUtils decodes names and values as UTF-8; LinkedHashMap keeps query order, and
        // a repeated name keeps its first position but takes the last value. Only null values are
        // skipped when ignorEmptyValue is set, so an empty string from name= is kept.
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (uri.getRawQuery() == null) {
            return m;
        }
        
        //参数可以没有 "=" 部分，如 /get?key1&key2=&key3=，此时值为 null，可按 ignorEmptyValue 过滤
        List<NameValuePair> nvps = URLEncodedUtils.parse(uri.getRawQuery(), Consts.UTF_8);
        for (NameValuePair nvp : nvps) {
            if (ignorEmptyValue && nvp.getValue() == null) {
                continue;
            }
            m.put(nvp.getName(), nvp.getValue());
        }
        return m;
    }

    /**
     * 计算签名时，要去除掉bucket参数.
     * */
    public static String getQueryStringWithoutBucket(String url)
    {
        // Works on the raw text without decoding and compares names exactly, so only a parameter
        // literally named bucket is removed; /pfop?bucket=b&oriObjectKey=k gives ?oriObjectKey=k,
        // and a query holding only bucket gives a bare ?.
        int mark = url.indexOf('?');
        if (mark < 0) {
            return "";
        }
        String queryString = url.substring(mark + 1);
        List<String> nameAndValues = new ArrayList<String>();
        for (String pair : queryString.split("\\&")) {
            String[] nameAndValue = pair.split("\\=");
            // split drops trailing empty strings, so a lone = yields an empty array and that pair
            // is kept as it is.
            if (nameAndValue.length < 1) {
                nameAndValues.add(pair);
            } else if (!"bucket".equals(nameAndValue[0])) {
                nameAndValues.add(pair);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nameAndValues.size(); i++) {
            if (i > 0) {
                sb.append("&");
            }
            sb.append(nameAndValues.get(i));
        }
        
        return "?" + sb.toString();
    }
    
    /**
     * Only the first parameter can be a sub-resource, and only if it has no =:
     * uploads&partNumber=1 gives uploads, while partNumber=1&uploads gives null. An & index of -1
     * or 0 makes the whole query count as the first parameter.
     */
    public static String getSubResource(String queryString){
        if(queryString != null && queryString.length() > 0){
            int theIndex = queryString.indexOf("&");
            String firstParam = null;
            if(theIndex <= 0){
                firstParam = queryString;
            }else {
                firstParam = queryString.substring(0, theIndex);
            }
            if(!firstParam.contains("=") && firstParam.length() > 0){
                return firstParam;
            }
            return null;
        }
        return null;
    }
    
    public String getBucketName(String method, String uriWithBucket, RequestParamGetter paramGetter) throws AmazonClientException
    {
        // Runs the template lookup with bucketInUri true and reports a miss as 403, whereas
        // parseRequest reports its own miss as 404.
        UriMatchResult result = getMatchesResult(method, uriWithBucket, true, paramGetter);
        if(result == null){
            throw new AmazonClientException(403,  "not a validate uri: " + uriWithBucket);
        }
        return getBucketName(method, uriWithBucket, paramGetter, result);
    }

    private static String getBucketName(String method, String uriWithBucket, RequestParamGetter paramGetter, UriMatchResult result) throws AmazonClientException
    {
        List<RegxEntityFragment> fragments = result.getUriRegxEntity().getUrlRegxEntityFragments();
        Matcher matcher = result.getUriRegxEntity().getUrlPatternWithBucket().matcher(uriWithBucket);
        if (matcher.find()) {
            // The with-bucket pattern has one group per fragment, so group i maps straight to
            // fragment i-1; the first bucket group wins, with its leading / removed.
            for (int i = 1; i <= matcher.groupCount(); i++) {
                if (fragments.get(i-1).type == RegxEntityFragment.FRAGMENT_TYPE_BUCKET) {
                    String bucketStr = matcher.group(i);
                    return bucketStr.replaceFirst("/", "");
                }
            }
        }
        // Reached when no fragment is a bucket fragment or the pattern does not match; the bucket
        // then comes from the bucket request parameter.
        return paramGetter.getParam("bucket");
    }
    
    public String getUriWithBucket(String bucket, String method, String uriWithoutBucket, RequestParamGetter paramGetter) throws AmazonClientException
    {
        // Runs the template lookup with bucketInUri false and reports a miss as 403.
        UriMatchResult result = getMatchesResult(method, uriWithoutBucket, false, paramGetter);
        if(result == null){
            throw new AmazonClientException(403,  "not a validate uri: " + uriWithoutBucket);
        }
        return getUriWithBucket(bucket, uriWithoutBucket, result);
    }

    //将不带bucket的url补齐
    private static String getUriWithBucket(String bucket, String uriWithoutBucket, UriMatchResult result) throws AmazonClientException
    {
        int currentFragmentIndex = 0;
        List<RegxEntityFragment> fragments = result.getUriRegxEntity().getUrlRegxEntityFragments();
        Matcher matcher = result.getUriRegxEntity().getUrlPatternWithoutBucket().matcher(uriWithoutBucket);
        
        StringBuilder paddedUri = new StringBuilder();

        // A bucket-only template matched the placeholder (/), so the result is just /bucket, for
        // example / with bucket b gives /b.
        if (result.getUriRegxEntity().isUriJustHasBucket()) {
            paddedUri.append("/" + bucket);
        } else {
            if (matcher.find()) {
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    // Before each group is copied, every bucket fragment in front of it becomes
                    // /bucket, or nothing when bucket is null or empty; a template whose first
                    // fragment is a bucket fragment, matched as /k with bucket b, gives /b/k.
                    while (fragments.get(currentFragmentIndex).type == RegxEntityFragment.FRAGMENT_TYPE_BUCKET) {
                        if (bucket != null && bucket.length() > 0) {
                            paddedUri.append("/" + bucket);
                        }
                        currentFragmentIndex++;
                    }
                    paddedUri.append(matcher.group(i));
                    currentFragmentIndex++;
                }
            } else {
              // Both callers have just matched this same string with this pattern, so this branch
              // is not expected to run.
              throw new AmazonClientException("unexpected dismatch");
            }
        }
        return paddedUri.toString();
    }
    
    public static String dropUrlQueryString(String url) throws AmazonClientException
    {
        try {
            // Keeps only the raw path, dropping query and fragment; a parse failure becomes an
            // AmazonClientException with the cause attached.
            return new URI(url).getRawPath();
        } catch (URISyntaxException e) {
           throw new AmazonClientException(e.getMessage(), e);
        }
    }
    
    private UriMatchResult getMatchesResult(String method, String uri, boolean bucketInUri, RequestParamGetter paramGetter)
    {
        //没有请求参数且不需要签名参数时，直接返回第一个匹配的结果；
        //否则在所有匹配结果中选出常量匹配数最多、其次签名参数匹配数最多的
        Map<Integer, UriMatchResult> matchResults = new LinkedHashMap<Integer, UriMatchResult>();
        for (int i = 0; i < URI_ENTITIES.length; i++){
            UriRegxEntity regxEntity = URI_ENTITIES[i];
            UriMatchResult result = regxEntity.matches(method, uri, bucketInUri, paramGetter);
            if (result.isMethodMatch() && result.isUriMatch()) {
                // A hit is only provisional when the request has parameters or the template has
                // sign parameters; otherwise the first hit is returned at once, even over
                // provisional hits found earlier in the table.
                if ((paramGetter != null && paramGetter.getParamsCount() > 0) || (result.getUriRegxEntity().getSignParams().size() > 0)) {
                    matchResults.put(i, result);
                } else {
                    return result;
                }
            }
        }
        
        if (matchResults.size() <= 0) {
            return null;
        }
        
        UriMatchResult maxMatchresult = null;
        // More matched constant fragments rank first, then more sign parameters present; strict
        // comparisons keep the earlier table entry on a tie. For PUT carrying partNumber and
        // uploadId, UploadPart counts 2 parameters against 0 for put object and wins if their
        // constant counts are equal.
        for (Map.Entry<Integer, UriMatchResult> e : matchResults.entrySet()) {
            if(maxMatchresult == null){
                maxMatchresult = e.getValue();
            }else if(e.getValue().getConstantMatchCount() > maxMatchresult.getConstantMatchCount()){
                maxMatchresult = e.getValue();
            }else if(e.getValue().getConstantMatchCount() == maxMatchresult.getConstantMatchCount()){
                if(e.getValue().getParamMatchCount() > maxMatchresult.getParamMatchCount()){
                    maxMatchresult = e.getValue();
                }
            }
        }
        return maxMatchresult;
    }
    
    public static void main(String... args) throws AmazonClientException, URISyntaxException
    {
        // Prints the decoded query, the raw query and the URLEncodedUtils pairs for a sample
        // multipart path, so the decoding each gives can be compared.
        String uriWithQueryString = "/xiaoming-bucket-0009/20170913testmultipartxxxxsdfsdfXPad1?uploads&partNumber=+1%20&uploadId=2~bZZILi7QkXlh-v9bSi7UUso2TYPJGwd";
        URI uri = new URI(uriWithQueryString);
        System.out.println(uri.getQuery());
        System.out.println(uri.getRawQuery());
       List<NameValuePair> vps = URLEncodedUtils.parse(uri.getRawQuery(), Consts.UTF_8);
        System.out.println(vps);
    }
}
