/*
 * Builds the path-plus-query string used when signing a request: the request path, an optional
 * sub-resource, and the query parameters that a fixed table says must be signed for the request's
 * method and path shape. getUriToSign first appends the sub-resource, then asks
 * getMatchesRequestMatcherEntity for the best table entry, then appends that entry's parameters in
 * sorted order. Each table entry compiles its brace template into a regular expression once, when
 * the static table is built, so a malformed template makes class initialization fail.
 */
package com.pingan.radosgw.sdk.common.auth;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

public class RequestSignerHelper {
    /**
     * State read by getUriToSign: requestPath starts the signed URI, subResouce is appended after
     * '?' when not null, queryString feeds getSubResource, and method selects table entries.
     */
    private String requestPath;
    private String queryString;
    private String subResouce;
    private String method;

    /**
     * Prints the decoded and raw forms of a sample URI's path and query; java.net.URI decodes
     * percent escapes in getPath and getQuery but not in getRawPath and getRawQuery.
     */
    public static void main(String... args) throws Exception {
        String uriWithQueryString = "/demo-bucket-0009/19a6080f06f140a19ebba4d7ace85d4a%24002?x=%24";
        URI uri = new URI(uriWithQueryString);
        System.out.println(uri.getPath());
        System.out.println(uri.getRawPath());
        System.out.println(uri.getQuery());
        System.out.println(uri.getRawQuery());
    }

    /**
     * Returns the query's first parameter when it is a bare name without '='. Example:
     * "uploads&x=1" gives "uploads", while "uploadId=5&x=1" or an empty query gives null. When '&'
     * is at index 0, the whole query is taken as the first parameter.
     */
    private String getSubResource() {
        if (queryString != null && queryString.length() > 0) {
            int theIndex = queryString.indexOf("&");
            String firstParam = null;
            if (theIndex <= 0) {
                firstParam = queryString;
            } else {
                firstParam = queryString.substring(0, theIndex);
            }
            if (!firstParam.contains("=") && firstParam.length() > 0) {
                return firstParam;
            }
        }
        return null;
    }

    /**
     * Without a parameter getter, only the path and sub-resource are returned and the table is not
     * consulted.
     */
    public String getUriToSign() {
        return getUriToSign(null);
    }

    public String getUriToSign(RequestParamGetter paramGetter) {
        String uriToSign = requestPath;
        if (subResouce != null) {
            uriToSign += "?" + subResouce;
        }
        if (paramGetter == null) {
            System.out.println("URI TO SIGN: " + uriToSign + ", MESSAGE: no param need to sign");
            return uriToSign;
        }
        // With no table entry for this method and URI, the path and sub-resource are signed as
        // they are.
        RequestMatcherEntity rmeMatch = getMatchesRequestMatcherEntity(uriToSign, paramGetter);
        if (rmeMatch == null) {
            System.out.println("URI TO SIGN: " + uriToSign + ", MESSAGE: not found any matches pattern");
            return uriToSign;
        }
        String qString = "";
        // The entry's constructor sorted signParams, so parameters come out in name order, and
        // absent or empty values are skipped. Example: PUT "/b/k" with uploadId=abc and
        // partNumber=3 matches the PUT entry listing partNumber and uploadId, giving
        // /b/k?partNumber=3&uploadId=abc.
        for (String paramName : rmeMatch.signParams) {
            String paramValue = paramGetter.getParam(paramName);
            if (paramValue != null && paramValue.length() > 0) {
                if (qString.length() > 0) {
                    qString += "&";
                }
                qString += paramName + "=" + paramValue;
            }
        }
        if (qString.length() <= 0) {
            System.out.println("URI TO SIGN: " + uriToSign + ", PATTERN: " + rmeMatch);
            return uriToSign;
        }
        // A sub-resource already opened the query with '?', so the signed parameters join it with
        // '&'.
        if (subResouce != null) {
            uriToSign += "&" + qString;
        } else {
            uriToSign += "?" + qString;
        }
        System.out.println("URI TO SIGN: " + uriToSign + ", PATTERN: " + rmeMatch);
        return uriToSign;
    }

    /**
     * Scans the table for entries whose method list holds the current method and whose pattern
     * matches the whole URI, scoring each by how many of its sign parameters the getter holds
     * (non-null, possibly empty). An entry with no sign parameters is returned at once, in table
     * order, when the getter holds no parameters at all. Returns null when no entry matches both
     * method and URI.
     */
    private RequestMatcherEntity getMatchesRequestMatcherEntity(String uriToSign, RequestParamGetter paramGetter) {
        Map<Integer, Integer> remMatcher = new HashMap<Integer, Integer>();
        for (int i = 0; i < REQUEST_URIS.length; i++) {
            RequestMatcherEntity rme = REQUEST_URIS[i];
            if (rme.methods.contains(method) && rme.uriPattern.matcher(uriToSign).matches()) {
                if (rme.signParams.size() == 0 && paramGetter.getParamsCount() == 0) {
                    return rme;
                }
                int paramMatchesCount = 0;
                for (String paramName : rme.signParams) {
                    if (paramGetter.getParam(paramName) != null) {
                        paramMatchesCount++;
                    }
                }
                remMatcher.put(i, paramMatchesCount);
            }
        }
        if (remMatcher.size() <= 0) {
            return null;
        }
        // The strict '<' keeps the earlier-iterated entry on a tie. Example: GET "/b/k" with
        // uploadId present scores 0 on the plain GET entry and 1 on the GET entry listing
        // uploadId, so the latter is chosen.
        Map.Entry<Integer, Integer> maxMatches = null;
        for (Map.Entry<Integer, Integer> e : remMatcher.entrySet()) {
            if (maxMatches == null) {
                maxMatches = e;
                continue;
            }
            if (maxMatches.getValue() < e.getValue()) {
                maxMatches = e;
                continue;
            }
        }
        return REQUEST_URIS[maxMatches.getKey()];
    }

    /**
     * Table of method lists, URI templates and the query parameters each must sign. Braced names
     * match one path segment, '*' matches one or more of any character and '?' is literal, so
     * "/{bucket}/{key}" matches "/b/k" but not "/b/a/k". Table order decides the early return in
     * getMatchesRequestMatcherEntity.
     */
    private static final RequestMatcherEntity[] REQUEST_URIS = new RequestMatcherEntity[] {
                                                                 new RequestMatcherEntity(Arrays.asList("POST"), "/{bucket}/{key}?uploads", null),
                                                                 new RequestMatcherEntity(Arrays.asList("PUT"), "/{bucket}/{key}", Arrays.asList("partNumber", "uploadId")),
                                                                 new RequestMatcherEntity(Arrays.asList("POST"), "/{bucket}/{key}", Arrays.asList("uploadId")),
                                                                 new RequestMatcherEntity(Arrays.asList("DELETE"), "/{bucket}/{key}", Arrays.asList("uploadId")),
                                                                 new RequestMatcherEntity(Arrays.asList("PUT"), "/{bucket}/{key}", null),
                                                                 new RequestMatcherEntity(Arrays.asList("GET"), "/{bucket}/{key}", null),
                                                                 new RequestMatcherEntity(Arrays.asList("HEAD"), "/{bucket}/{key}", null),
                                                                 new RequestMatcherEntity(Arrays.asList("DELETE"), "/{bucket}/{key}", null),
                                                                 new RequestMatcherEntity(Arrays.asList("GET", "POST", "PUT"), "/mkblk/{bucket}/{key}/{blockIndex}", null),
                                                                 new RequestMatcherEntity(Arrays.asList("POST", "PUT"), "/bput/{bucket}/{key}/{context}/{offset}", null),
                                                                 new RequestMatcherEntity(Arrays.asList("POST", "PUT"), "/mkfile/{bucket}/{key}",
                                                                                          Arrays.asList("md5")),
                                                                 new RequestMatcherEntity(Arrays.asList("GET"), "/{bucket}?uploads", null),
                                                                 new RequestMatcherEntity(Arrays.asList("GET"), "/{bucket}/{key}", Arrays.asList("uploadId")),
                                                                 new RequestMatcherEntity(Arrays.asList("PUT"), "/{bucket}/{key}/compressUpload/{compressMode}", null),
                                                                 new RequestMatcherEntity(Arrays.asList("GET"), "/{bucket}/{key}/uncompressDownload", null),
                                                                 new RequestMatcherEntity(Arrays.asList("GET"), "/pfop", Arrays.asList("bucket", "oriObjectKey")),
                                                                 new RequestMatcherEntity(Arrays.asList("GET"), "/pfop", Arrays.asList("bucket", "oriObjectKey",
                                                                                                                                "transedObjectKey")),
                                                                 new RequestMatcherEntity(Arrays.asList("GET"), "/avinfo/{bucket}/{key}", null),
                                                                 new RequestMatcherEntity(Arrays.asList("GET"), "/{bucket}/{key}/imageView/*", null),
                                                                 new RequestMatcherEntity(Arrays.asList("GET"), "/{bucket}/{key}/thumbnail/{format}", null),
                                                                 new RequestMatcherEntity(Arrays.asList("GET"), "/{bucket}/{key}/cut/{width}/{height}", null),
                                                                 new RequestMatcherEntity(Arrays.asList("GET"), "/imageInfo/{bucket}/{key}", null),
                                                                 new RequestMatcherEntity(Arrays.asList("DELETE"), "/deleteByCK", Arrays.asList("bucket",
                                                                                                                                                "convertedKey")),
                                                                 new RequestMatcherEntity(Arrays.asList("GET"), "/queryByCKs", Arrays.asList("bucket",
                                                                                                                                             "convertedKey")) };

    /**
     * One table row; uriPattern is compiled from uriPatternString, and signParams is never null.
     */
    static class RequestMatcherEntity {
        List<String> methods;
        String       uriPatternString;// original uri pattern string
        String       translatedUriPatternString;// translated uri pattern string
        Pattern      uriPattern;
        List<String> signParams;

        /**
         * A null parameter list becomes an empty list. A given list is sorted in place, so it must
         * allow element replacement, as lists from Arrays.asList do.
         */
        RequestMatcherEntity(List<String> m, String pStr, List<String> params) {
            methods = m;
            uriPatternString = pStr;
            if (params == null) {
                signParams = new ArrayList<String>();
            } else {
                Collections.sort(params);
                signParams = params;
            }
            generateUriPattern(pStr);
        }

        /**
         * Translates the template character by character, using the stack to track whether a brace
         * is open. A '{' inside braces, a '/' inside braces, or a '}' without an open brace throws
         * RuntimeException. Outside braces, '?', '\' and '+' are escaped, '*' becomes '.+' and
         * other characters stay literal. A closed brace group becomes [^/]+ and its name is
         * dropped. Example: "/{bucket}?uploads" becomes /[^/]+\?uploads.
         */
        void generateUriPattern(String uriPattern) {
            Stack<String> operators = new Stack<String>();
            StringBuilder operand = new StringBuilder();
            StringBuilder translatedPattern = new StringBuilder();
            for (char c : uriPattern.toCharArray()) {
                if (c == '{') {
                    if (operators.size() > 0) {
                        throw new RuntimeException("un expected { in pattern " + uriPattern);
                    } else {
                        operators.push("{");
                    }
                    continue;
                }
                if (c == '/') {
                    if (operators.size() > 0) {
                        throw new RuntimeException("missing } in pattern " + uriPattern);
                    } else {
                        translatedPattern.append(c);
                    }
                    continue;
                }
                if (c == '}') {
                    if (operators.size() != 1) {
                        throw new RuntimeException("missing { in pattern " + uriPattern);
                    } else {
                        operators.pop();
                        operand.setLength(0);
                        translatedPattern.append("[^/]+");
                    }
                    continue;
                }
                if (operators.size() > 0) {
                    operand.append(c);
                } else {
                    if (c == '?' || c == '\\' || c == '+') {
                        translatedPattern.append("\\" + c);
                    } else if (c == '*') {
                        translatedPattern.append(".+");
                    } else {
                        translatedPattern.append(c);
                    }
                }
            }
            translatedUriPatternString = translatedPattern.toString();
            this.uriPattern = Pattern.compile(translatedUriPatternString);
        }

        @Override
        public String toString() {
            return "method: " + Arrays.toString(methods.toArray()) + ", pattern: " + uriPatternString + ", params: "
                       + Arrays.toString(signParams.toArray());
        }
    }

}
