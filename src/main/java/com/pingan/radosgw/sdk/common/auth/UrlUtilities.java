/*
 * Restores %2F and %2f inside an object key to / in both the resource path and the path used for
 * signing. The key's place comes from the first key fragment of the matched template, using
 * offsets that matching stored on that fragment, so this must run after the match behind
 * requestInfo.
 */
package com.pingan.radosgw.sdk.common.auth;

import com.pingan.radosgw.sdk.common.request.RGWRequest;

import java.util.List;
import java.util.regex.Pattern;

public class UrlUtilities
{
    private final static Pattern P_2F = Pattern.compile("%2F");
    private final static Pattern P_2f = Pattern.compile("%2f");
    
    public static void decodeKeyPathSlash(RGWRequest request, RequestInfo requestInfo)
    {
        request.setResourcePath(decodeKeyPathSlash(request.getResourcePath(), requestInfo, 0));
        // 不带 bucket 匹配时，key 的位置相对于不带 bucket 的 uri，签名路径补齐了 bucket，位置要后移
        int shift = requestInfo.getUriWithoutBucket() == null ? 0
                : requestInfo.getUriWithBucket().length() - requestInfo.getUriWithoutBucket().length();
        request.setResourcePathForSign(decodeKeyPathSlash(request.getResourcePathForSign(), requestInfo, shift));
    }
    
    public static String decodeKeyPathSlash(String uri, RequestInfo requestInfo, int shift)
    {
        List<RegxEntityFragment> fragments = requestInfo.getMatchResult().getUriRegxEntity().getUrlRegxEntityFragments();
        RegxEntityFragment keyFragment = null;
        for(RegxEntityFragment fragment : fragments)
        {
            if (fragment.type == RegxEntityFragment.FRAGMENT_TYPE_KEY) {
                keyFragment = fragment;
                break;
            }
        }
        
        if (keyFragment == null) {
            return uri;
        }
        
        return decodeKeyPathSlash(uri, keyFragment, shift);
    }
    
    public static String decodeKeyPathSlash(String uri, RegxEntityFragment keyFragment, int shift)
    {
        StringBuilder sb = new StringBuilder();
        // Offsets beyond the string's length throw StringIndexOutOfBoundsException; with findStart
        // 2, findEnd 8 and shift 0, /b/a%2Fc becomes /b/a/c.
        sb.append(uri.substring(0, keyFragment.findStart + shift));
        
        String key = uri.substring(keyFragment.findStart + shift, keyFragment.findEnd + shift);
        key = P_2F.matcher(key).replaceAll("/");
        key = P_2f.matcher(key).replaceAll("/");
        sb.append(key);
        sb.append(uri.substring(keyFragment.findEnd + shift));
        return sb.toString();
    }
}
