/*
 * Describes a user lookup as a GET to the "user" path under the configured admin prefix, with the
 * uid and a JSON format flag as query parameters. The JSON reply is expected to carry user_id,
 * display_name and keys.
 */
package com.pingan.radosgw.sdk.admin.request.impl;

import com.pingan.radosgw.sdk.admin.request.RGWAdminRequest;
import com.pingan.radosgw.sdk.common.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

public class GetUserInfoRequest extends RGWAdminRequest {
    
    private static final String GET_USER_INFO_URL_SUFFIX = "user";
    private String userId;

    public String getUserId() {
        return userId;
    }

    public GetUserInfoRequest(String userId) {
        this.userId = userId;
    }

    @Override
    public Map<String, String> getParameters() {
        // A new map is built on each call, so a caller that changes the returned map does not
        // affect later requests.
        Map<String, String> map = new HashMap<String, String>();
        map.put("format", "json");
        map.put("uid", this.userId);
        return map;
    }

    @Override
    public String getHttpMethod() {
        return HttpMethod.GET.toString();
    }

    @Override
    public String getResourcePath() {
        // If getAdminConfigured() returns "admin", this yields "/admin/user".
        return String.format("/%s/%s", getAdminConfigured(), GET_USER_INFO_URL_SUFFIX);
    }

}
