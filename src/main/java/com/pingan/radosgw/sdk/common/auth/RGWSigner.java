package com.pingan.radosgw.sdk.common.auth;

import com.pingan.radosgw.sdk.RGWPassport;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import bralalix.com.amazonaws.AmazonClientException;

/**
 * Builds an S3-style signature: HMAC-SHA1 over a canonical string of method, selected headers and
 * path, returned as Base64.
 */
public class RGWSigner {

    public String sign(RGWPassport passport, AuthSignData signData) throws AmazonClientException  {
        String canonicalString = makeS3CanonicalString(signData);
        // Now we have the canonicalized string, all that's left to do is to
        // HMAC it with the key (AWS secret key), and return it!
        byte[] signitureBytes = sign(canonicalString, passport.getSecretKey(), "HmacSHA1");// for radosgw
        // A 20-byte HMAC-SHA1 result becomes a 28-character Base64 string.
        return DatatypeConverter.printBase64Binary(signitureBytes);
    }

    private byte[] sign(String canonicalString, String secretKey, String algorithm) throws AmazonClientException {
        try {
            byte[] dataBytes = canonicalString.getBytes(Charset.forName("UTF-8"));
            byte[] keyBytes = secretKey.getBytes(Charset.forName("UTF-8"));
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(keyBytes, algorithm));
            return mac.doFinal(dataBytes);
        } catch (Exception e) {
            // Any failure, including a null secret key or an unavailable algorithm, comes back as
            // AmazonClientException with the cause attached.
            throw new AmazonClientException("Unable to calculate a request signature: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the "canonical string" for the specified {@link AuthSignData}. Does
     * not include a trailing newline character.
     *
     * @param request
     *            AuthSignData
     * @return The canonical string of a request, needs to be signed.
     */
    protected String makeS3CanonicalString(AuthSignData request) {
        Map<String, String> headersMap = request.getSignData();
        SortedMap<String, String> signHeaders = new TreeMap<String, String>();
        // add ones we need to lower case them to match up with our
        // case-insensitive map
        filterAndSortHeaders(headersMap, signHeaders);
        // Must run after filtering, because it looks up lower-cased keys. With x-amz-date present,
        // the date line is blanked so the time is signed once. content-type and content-md5 always
        // get a line, empty when absent.
        makesureRequiredHeaders(signHeaders);
        // The "canonical string" is simply just a formatted version of all the
        // details of the current request needs to be signed.
        return makeSignString(request, signHeaders);
    }

    private String makeSignString(AuthSignData request, SortedMap<String, String> interestingHeaders) {

        StringBuilder buf = new StringBuilder();
        // Start with the HTTP verb and a newline
        buf.append(request.getRequestMethod() + "\n");
        String key;
        String value;
        // TreeMap order puts content-md5, content-type and date before any x-amz-* key. A request
        // with a Date header gives "GET\nmd5\ntype\ndate\n/path". With neither date header there
        // is no date line at all.
        for (Iterator<String> it = interestingHeaders.keySet().iterator(); it.hasNext();) {
            key = it.next();
            value = interestingHeaders.get(key);
            // x-amz-* lines carry "key:value"; the other headers contribute only their value.
            if (key.startsWith("x-amz-")) {
                buf.append(key).append(':');
                if (value != null) {
                    buf.append(value);
                }
            } else if (value != null) {
                buf.append(value);
            }
            buf.append("\n");
        }

        buf.append(request.getRequestPath());
        // response-content-disposition is the only query parameter signed, and it is appended
        // without encoding.
        if (request.getResponseContentDisposition() != null) {
            buf.append("?response-content-disposition=");
            buf.append(request.getResponseContentDisposition());
        }

        return buf.toString();
    }

    private void filterAndSortHeaders(Map<String, String> headersMap, SortedMap<String, String> interestingHeaders) {
        //filter and sort headers

        if (headersMap != null && headersMap.size() > 0) {
            for (String key : headersMap.keySet()) {
                String value = headersMap.get(key);
                // A HashMap may hold one null key; it is skipped. Two keys that differ only in
                // case collapse into one, and which value survives depends on HashMap iteration
                // order.
                if (key == null) {
                    continue;
                }
                // Locale.ENGLISH keeps lower-casing independent of the default locale.
                String lk = key.toLowerCase(Locale.ENGLISH);
                // Ignore any headers that are not particularly interesting.
                if (lk.equals("Content-Type".toLowerCase()) || lk.equals("Content-MD5".toLowerCase())
                    || lk.equals("Date".toLowerCase()) || lk.startsWith("x-amz-")) {
                    interestingHeaders.put(lk, value);
                }
            }
        }
    }

    private void makesureRequiredHeaders(SortedMap<String, String> interestingHeaders) {
        if (interestingHeaders.containsKey("x-amz-date")) {
            // skip date
            interestingHeaders.put("date", "");
        }
        if (!interestingHeaders.containsKey("content-type")) {
            interestingHeaders.put("content-type", "");
        }
        if (!interestingHeaders.containsKey("content-md5")) {
            interestingHeaders.put("content-md5", "");
        }
    }

}
