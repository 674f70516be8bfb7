/*
 * Declares one entry point for admin work on users and buckets: creating and reading users;
 * creating, listing, reading and deleting buckets; changing a bucket's grants; and listing a
 * bucket's objects. Every method reports failure as AmazonClientException.
 */
package com.pingan.radosgw.sdk.admin.service;

import com.pingan.radosgw.sdk.admin.dto.BucketInfo;
import com.pingan.radosgw.sdk.admin.dto.UserInfo;

import java.util.List;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.AccessControlList;
import bralalix.com.amazonaws.services.s3.model.ObjectListing;
import bralalix.com.amazonaws.services.s3.model.Permission;

public interface RGWAdminServiceFacade {

    /**
     * 创建用户
     * 
     * @param userId
     * @param userName
     * @return
     * @throws AmazonClientException
     */
    public abstract UserInfo createUser(String userId, String userName) throws AmazonClientException;

    /**
     * Creates a user from a filled UserInfo rather than from a separate ID and name.
     */
    public abstract UserInfo createUser(UserInfo userInfo) throws AmazonClientException;

    public abstract UserInfo getUser(String userId) throws AmazonClientException;

    /**
     * Returns the buckets of one user. This differs from the three-argument listBucket, which
     * returns the objects inside one bucket.
     */
    public abstract List<BucketInfo> listBucket(String userId) throws AmazonClientException;

    /**
     * The returned BucketInfo describes the new bucket, owned by the given user.
     */
    public abstract BucketInfo createBucket(String userId, String bucket) throws AmazonClientException;

    /**
     * 删除bucket
     * 
     * @param userId 所属用户
     * @param bucketName bucket名
     * @throws AmazonClientException
     */
    public abstract void deleteBucket(String userId, String bucketName) throws AmazonClientException;

    /**
     * Looks a bucket up by name alone, with no owner given.
     */
    public abstract BucketInfo getBucket(String bucketName) throws AmazonClientException;

    /**
     * Adds one permission for the grantee identified by granteeID to the named bucket.
     */
    public abstract void grantBucketPermission(String bucketName, String granteeID, Permission permission)
            throws AmazonClientException;

    /**
     * Removes one permission of the grantee identified by granteeID from the named bucket.
     */
    public abstract void revokeBucketPermission(String bucketName, String granteeID, Permission permission)
            throws AmazonClientException;

    /**
     * Returns the named bucket's full access control list.
     */
    public abstract AccessControlList getBucketAcl(String bucketName) throws AmazonClientException;

    /**
     * 强制删除bucket
     * 
     * @param userId 所属用户
     * @param bucketName bucket名
     * @throws AmazonClientException
     */
    public abstract void forceDeleteBucket(String userId, String bucketName) throws AmazonClientException;

    /**
     * List指定bucket下面的Object
     * 
     * @param userId 所属用户
     * @param bucketName 指定的bucket名
     * @param marker 起始key
     * @return 指定bucket下面的Object
     * @throws AmazonClientException
     */
    public abstract ObjectListing listBucket(String userId, String bucketName, String marker)
            throws AmazonClientException;

}
