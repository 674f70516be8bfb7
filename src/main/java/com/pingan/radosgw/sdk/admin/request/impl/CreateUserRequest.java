/*
 * Describes a user-creation call: a PUT to the "user" path under the configured admin prefix, with
 * the user id, display name and an optional key pair carried as query parameters. It can be built
 * from a bare id and name, or from a UserInfo, in which case only the first key pair is used.
 */
package com.pingan.radosgw.sdk.admin.request.impl;

import com.pingan.radosgw.sdk.admin.dto.UserInfo;
import com.pingan.radosgw.sdk.admin.request.RGWAdminRequest;
import com.pingan.radosgw.sdk.common.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

public class CreateUserRequest extends RGWAdminRequest {
    
    private static final String CREATE_USER_INFO_URL_SUFFIX = "user";
    private String userId;
    private String displayName;
    private String accessKey;
    private String secretKey;

    public CreateUserRequest(String userId, String displayName) {
        this.userId = userId;
        this.displayName = displayName;
    }
    
    public CreateUserRequest(UserInfo userInfo) {
        this.userId = userInfo.getUserID();
        this.displayName = userInfo.getUserName();
        // getKeys() must not be null here; an empty list leaves both keys null, so no key
        // parameters are sent.
        if (userInfo.getKeys().size() > 0) {
            this.accessKey = userInfo.getKeys().get(0).getAccessKey();
            this.secretKey = userInfo.getKeys().get(0).getSecretKey();
        }
    }
    
    public String getDisplayName() {
        return displayName;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("format", "json");
        map.put("uid", this.userId);
        map.put("display-name", this.displayName);
        // Fixed bucket quota sent with every new user.
        map.put("max-buckets", "1000000");
        // Each key is sent only when it is non-empty, so a user built from an id and name alone
        // sends neither.
        if(this.secretKey != null && !this.secretKey.isEmpty())
        	map.put("secret-key", this.secretKey);
        if(this.accessKey != null && !this.accessKey.isEmpty())
        	map.put("access-key", this.accessKey);
        return map;
    }

    @Override
    public String getHttpMethod() {
        return HttpMethod.PUT.toString();
    }

    @Override
    public String getResourcePath() {
        // If getAdminConfigured() returns "admin", this yields "/admin/user".
        return String.format("/%s/%s", getAdminConfigured(), CREATE_USER_INFO_URL_SUFFIX);
    }

}
