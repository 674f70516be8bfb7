/*
 * Turns a URI template such as /{bucket}/{key}?uploads into two anchored regular expressions, one
 * with and one without the bucket fragments, and matches requests against them. The constructor
 * splits the template into fragments that each start with / or ?, requires that they join back
 * into the whole template, and wraps each fragment's parsed text in its own capture group. matches
 * checks the HTTP method, then the selected pattern, then counts matched constant fragments and
 * sign parameters present, so a caller can rank several candidate entities. Each successful match
 * writes capture offsets back onto this entity's fragment objects, where later readers pick them
 * up.
 */
package com.pingan.radosgw.sdk.common.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UriRegxEntity
{
    private List<String> methods;   //允许的方法
    //uri模板，参数需要用大括号包括{}，如 /{bucket}/{key}
    private String uriRegx;
    
    //这些参数将参与签名计算
    private List<String> signParams;
    
    //是否支持五级域名
    private boolean support5LevelDomain = true;
     
    //bucket 是否作为参数，比如 /pfop?bucket=my-bucket
    private boolean bucketAsParam = false;
    
    //解析uriRegx后，用于匹配带bucket的请求，如 /my-bucket/my-app/ip.txt
    private Pattern urlPatternWithBucket;
    
    //without bucket
    private Pattern urlPatternWithoutBucket;
    
    //uri仅有bucket，类似于 /my-bucket
    private boolean uriJustHasBucket;
    
    //以 / 或 ? 开头的片段，如 /123 或 ?abc
    private static final Pattern fragmentPattern = Pattern.compile("[/\\?][^/\\?]+");
    /**
     * Kept in template order, so in the with-bucket pattern capture group i belongs to fragment
     * i-1; these fragment objects also hold the start and end offsets written by the latest
     * successful match.
     */
    private List<RegxEntityFragment> urlRegxEntityFragments;  //解析uriRegx后得到
    
    public UriRegxEntity(List<String> methods, String uriRegx, List<String> signParams)
    {
        this.uriRegx = uriRegx;
        // parseRegx runs before methods and signParams are assigned because it reads only uriRegx;
        // a template it cannot split throws RuntimeException here, so a bad template fails at
        // construction.
        parseRegx();
        this.methods = methods;
        if(signParams == null){
            this.signParams = new ArrayList<String>();
        }else {
            // Sorting is done in place on the caller's list, and this sorted order is the order in
            // which sign parameters are later appended to the string to sign.
            Collections.sort(signParams);
            this.signParams = signParams;
        }
    }
    
    //将uriRegx拆分成片段，并为每个片段建立一个捕获组
    private void parseRegx()
    {
        Matcher matcher = fragmentPattern.matcher(uriRegx);
        urlRegxEntityFragments = new ArrayList<RegxEntityFragment>();
        while(matcher.find())
        {
            String group = matcher.group();
            urlRegxEntityFragments.add(new RegxEntityFragment(group)); 
        }
        
        // Rejoining the fragments catches template text the fragment pattern skips; for example
        // /a//b yields /a and /b, which rejoin to /a/b and are rejected.
        String all = "";
        for(RegxEntityFragment urlRegxEntityFragment : urlRegxEntityFragments){
            all += urlRegxEntityFragment.text;
        }
        if(!all.equals(uriRegx)){
            throw new RuntimeException("not a valid uri");
        }
        
        StringBuilder urlPatternWithBucketSb = new StringBuilder();
        StringBuilder urlPatternWithoutBucketSb = new StringBuilder();
        
        for(RegxEntityFragment urlRegxEntityFragment : urlRegxEntityFragments){
            String wrapperdText = "(" + urlRegxEntityFragment.parsedText + ")";
            urlPatternWithBucketSb.append(wrapperdText);
            if (urlRegxEntityFragment.type != RegxEntityFragment.FRAGMENT_TYPE_BUCKET) {
                urlPatternWithoutBucketSb.append(wrapperdText);
            }
        }
        
        //如果 urlPatternWithoutBucketSb 为空，令其等于 /
        if (urlPatternWithoutBucketSb.length() <= 0) {
            urlPatternWithoutBucketSb.append("(/)");
            
            // True only for an empty template, which gives no fragments yet passes the rejoin
            // check; a template whose only fragments are bucket fragments gets the single
            // placeholder group (/) instead.
            if (urlPatternWithBucketSb.length() <= 0) {
                throw new RuntimeException("not a valid uri");
            }
            uriJustHasBucket = true;
        } 
        
        urlPatternWithBucket = Pattern.compile("^" + urlPatternWithBucketSb.toString() + "$");
        urlPatternWithoutBucket = Pattern.compile("^" + urlPatternWithoutBucketSb.toString() + "$");
    }
    
    
    //匹配方法与uri，并统计匹配到的常量片段数和签名参数数，用于选出最佳匹配
    public UriMatchResult matches(String method, String uri, boolean withBucket, RequestParamGetter paramGetter)
    {
        UriMatchResult result = new UriMatchResult();
        // On a method mismatch the result comes back without this method setting methodMatch or
        // uriMatch, so getMatchesResult skips it.
        if (!methods.contains(method)) {
            return result;
        }
        result = matches(uri, withBucket, result);
        result.setMethodMatch(true);
        if (!result.isUriMatch()) {
            return result;
        }
        result.setUriRegxEntity(this);
        
        // Sign-parameter hits are counted only when the request carries parameters; otherwise
        // paramMatchCount keeps the value UriMatchResult starts with.
        if (paramGetter != null && paramGetter.getParamsCount() > 0) {
            int paramMatchCount = 0;
            for (String paramName : signParams) {
                if (paramGetter.getParam(paramName) != null) {
                    paramMatchCount ++;
                }
            }
            result.setParamMatchCount(paramMatchCount);
        }
        return result;
    }
    
    private UriMatchResult matches(String uri, boolean withBucket, UriMatchResult result) {
        Pattern selectedPattern = withBucket ? urlPatternWithBucket : urlPatternWithoutBucket;
        final Matcher matcher = selectedPattern.matcher(uri);
        
        if (matcher.find()) {
            result.setUriMatch(true);
            int fragmentIndex = 0;
            for (int i = 1; i <= matcher.groupCount(); i++) {
                // 不带 bucket 的模式中没有 bucket 片段的捕获组，跳过 bucket 片段
                while (!withBucket && !uriJustHasBucket && urlRegxEntityFragments.get(fragmentIndex).type == RegxEntityFragment.FRAGMENT_TYPE_BUCKET) {
                    fragmentIndex++;
                }
                RegxEntityFragment fragment = urlRegxEntityFragments.get(fragmentIndex++);
                // Offsets are relative to the string matched, which is the URI without bucket when
                // withBucket is false.
                fragment.findStart = matcher.start(i); // 捕获组
                fragment.findEnd = matcher.end(i); // 捕获组
                
                if (fragment.type == RegxEntityFragment.FRAGMENT_TYPE_CONSTANT) {
                    result.setConstantMatchCount(result.getConstantMatchCount() + 1);
                }
            }
        } else {
            result.setUriMatch(false);
        }
        return result;
    }
    
    public List<String> getSignParams() {
        return signParams;
    }

    public Pattern getUrlPatternWithBucket()
    {
        return urlPatternWithBucket;
    }

    public Pattern getUrlPatternWithoutBucket()
    {
        return urlPatternWithoutBucket;
    }

    public List<RegxEntityFragment> getUrlRegxEntityFragments()
    {
        return urlRegxEntityFragments;
    }

    public boolean isSupport5LevelDomain()
    {
        return support5LevelDomain;
    }

    public UriRegxEntity setSupport5LevelDomain(boolean support5LevelDomain)
    {
        this.support5LevelDomain = support5LevelDomain;
        return this;
    }

    public boolean isUriJustHasBucket()
    {
        return uriJustHasBucket;
    }
    
    public boolean isBucketAsParam()
    {
        return bucketAsParam;
    }

    public UriRegxEntity setBucketAsParam(boolean bucketAsParam)
    {
        this.bucketAsParam = bucketAsParam;
        return this;
    }

    @Override
    public String toString()
    {
        return "method: " + Arrays.toString(methods.toArray()) + ", pattern: " + uriRegx + ", params: " + Arrays.toString(signParams.toArray());
    }

}
