/*
 * Declares user creation, either from an ID and name or from a filled UserInfo, and user lookup by
 * ID, each returning a UserInfo or throwing AmazonClientException.
 */
package com.pingan.radosgw.sdk.admin.service;

import com.pingan.radosgw.sdk.admin.dto.UserInfo;

import bralalix.com.amazonaws.AmazonClientException;

public interface RGWUserService {
    /**
     * 根据用户ID和用户名创建新用户
     * 
     * @param userID
     * @param userName
     * @return
     * @throws AmazonClientException
     */
    public abstract UserInfo create(String userID, String userName) throws AmazonClientException;

    public abstract UserInfo get(String uid) throws AmazonClientException;

    public abstract UserInfo create(UserInfo userInfo) throws AmazonClientException;
}
