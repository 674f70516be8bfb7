/*
 * Routes every admin call to one of two services built from the same passport. User calls go to
 * the user service and bucket calls go to the bucket service, each forwarded unchanged with its
 * arguments, result and exceptions. No state is shared between the two services beyond the
 * passport they start from.
 */
package com.pingan.radosgw.sdk.admin.service.impl;

import com.pingan.radosgw.sdk.RGWPassport;
import com.pingan.radosgw.sdk.admin.dto.BucketInfo;
import com.pingan.radosgw.sdk.admin.dto.UserInfo;
import com.pingan.radosgw.sdk.admin.service.RGWAdminServiceFacade;
import com.pingan.radosgw.sdk.admin.service.RGWBucketService;
import com.pingan.radosgw.sdk.admin.service.RGWUserService;

import java.util.List;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.AccessControlList;
import bralalix.com.amazonaws.services.s3.model.ObjectListing;
import bralalix.com.amazonaws.services.s3.model.Permission;

public class RGWAdminServiceFacadeImpl implements RGWAdminServiceFacade {

    private RGWUserService userService;
    private RGWBucketService bucketService;

    /**
     * Each service creates its own admin client from the passport. An AmazonClientException from
     * either one aborts construction of the facade.
     */
    public RGWAdminServiceFacadeImpl(RGWPassport passport) throws AmazonClientException {
        userService = new RGWUserServiceImpl(passport);
        bucketService = new RGWBucketServiceImpl(passport);
    }

    @Override
    public UserInfo createUser(String userId, String userName) throws AmazonClientException {
        return userService.create(userId, userName);
    }

    @Override
    public UserInfo getUser(String userId) throws AmazonClientException {
        return userService.get(userId);
    }

    @Override
    public BucketInfo getBucket(String bucketName) throws AmazonClientException {
        return bucketService.get(bucketName);
    }

    @Override
    public BucketInfo createBucket(String userId, String bucketName) throws AmazonClientException {
        return bucketService.create(userId, bucketName);
    }

    @Override
    public void deleteBucket(String userId, String bucketName) throws AmazonClientException {
        bucketService.delete(userId, bucketName);
    }

    @Override
    public List<BucketInfo> listBucket(String userId) throws AmazonClientException {
        // The bucket service lists the names as the user and then fetches each bucket's info
        // again, so the call costs one request per bucket.
        return bucketService.list(userId);
    }

    @Override
    public UserInfo createUser(UserInfo userInfo) throws AmazonClientException {
        return userService.create(userInfo);
    }

    @Override
    public void grantBucketPermission(String bucketName, String granteeID, Permission permission)
            throws AmazonClientException {
        // The bucket owner is found by the bucket service itself, so the caller passes only the
        // bucket name.
        bucketService.grantPermission(bucketName, granteeID, permission);
    }

    @Override
    public AccessControlList getBucketAcl(String bucketName) throws AmazonClientException {
        return bucketService.getAcl(bucketName);
    }

    @Override
    public void revokeBucketPermission(String bucketName, String granteeID, Permission permission)
            throws AmazonClientException {
        bucketService.revokePermission(bucketName, granteeID, permission);
    }

    @Override
    public void forceDeleteBucket(String userId, String bucketName) throws AmazonClientException {
        // Every object is deleted page by page before the bucket itself is removed.
        bucketService.forceDeleteBucket(userId, bucketName);
    }

    @Override
    public ObjectListing listBucket(String userId, String bucketName, String marker) throws AmazonClientException {
        // Pass null as marker for the first page, then the previous listing's next marker.
        return bucketService.listBucket(userId, bucketName, marker);
    }
}
