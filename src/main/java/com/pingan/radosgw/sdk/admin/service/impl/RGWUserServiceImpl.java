/*
 * Runs user administration through the admin client from the superclass. Each method builds one
 * request, sends it, and parses the reply into UserInfo with UserInfoResponseHandler, so the
 * object returned reflects the server's answer rather than the input. No state is kept between
 * calls.
 */
package com.pingan.radosgw.sdk.admin.service.impl;

import com.pingan.radosgw.sdk.RGWPassport;
import com.pingan.radosgw.sdk.admin.dto.UserInfo;
import com.pingan.radosgw.sdk.admin.request.impl.CreateUserRequest;
import com.pingan.radosgw.sdk.admin.request.impl.GetUserInfoRequest;
import com.pingan.radosgw.sdk.admin.response.UserInfoResponseHandler;
import com.pingan.radosgw.sdk.admin.service.AbstractAdminService;
import com.pingan.radosgw.sdk.admin.service.RGWUserService;

import bralalix.com.amazonaws.AmazonClientException;

public class RGWUserServiceImpl extends AbstractAdminService implements RGWUserService {

    public RGWUserServiceImpl(RGWPassport passport)
            throws AmazonClientException {
        super(passport);
    }

    /**
     * displayName is passed to the request as the user's name.
     */
    public UserInfo create(String userId, String displayName) throws AmazonClientException {
        CreateUserRequest request = new CreateUserRequest(userId, displayName);
        return getClient().execRequest(request, new UserInfoResponseHandler());
    }

    public UserInfo get(String uid) throws AmazonClientException {
        GetUserInfoRequest request = new GetUserInfoRequest(uid);
        return getClient().execRequest(request, new UserInfoResponseHandler());
    }

    /**
     * Same flow as the two-argument create, except the request is built from the given UserInfo.
     */
    public UserInfo create(UserInfo userInfo) throws AmazonClientException {
        CreateUserRequest request = new CreateUserRequest(userInfo);
        return getClient().execRequest(request, new UserInfoResponseHandler());
    }
}
