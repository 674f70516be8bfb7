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
        request.setResourcePath(decodeKeyPathSlash(request.getResourcePath(), requestInfo));
        request.setResourcePathForSign(decodeKeyPathSlash(request.getResourcePathForSign(), requestInfo));
    }
    
    public static String decodeKeyPathSlash(String uri, RequestInfo requestInfo)
    {
        List<RegxEntityFragment> fragments = requestInfo.getMatchResult().getUriRegxEntity().getUrlRegxEntityFragments();
        RegxEntityFragment keyFragment = null;
        for(RegxEntityFragment fragment : fragments)
        {
            // 类型 3 为对象 key 参数
            if (fragment.type == 3) {
                keyFragment = fragment;
                break;
            }
        }
        
        if (keyFragment == null) {
            return uri;
        }
        
        return decodeKeyPathSlash(uri, keyFragment);
    }
    
    public static String decodeKeyPathSlash(String uri, RegxEntityFragment keyFragment)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(uri.substring(0, keyFragment.findStart));
        
        String key = uri.substring(keyFragment.findStart, keyFragment.findEnd);
        key = P_2F.matcher(key).replaceAll("/");
        key = P_2f.matcher(key).replaceAll("/");
        sb.append(key);
        sb.append(uri.substring(keyFragment.findEnd));
        return sb.toString();
    }
}
