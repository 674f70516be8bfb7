package com.pingan.radosgw.sdk.admin.service;

import com.pingan.radosgw.sdk.admin.dto.BucketInfo;

import java.util.List;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.AccessControlList;
import bralalix.com.amazonaws.services.s3.model.ObjectListing;
import bralalix.com.amazonaws.services.s3.model.Permission;

/**
 * Operations that take an owner or user ID run with that user's own key. The rest run with the
 * admin's key.
 */
public interface RGWBucketService {
    /**
     * Create bucket with bucket name for the given owner.
     * 
     * @param ownerUser
     * @param bucketName
     * @return
     * @throws AmazonClientException
     */
    public abstract BucketInfo create(String ownerUser, String bucketName) throws AmazonClientException;

    /**
     * Fails with status 404 for a missing bucket instead of returning null.
     */
    public abstract BucketInfo get(String bucketName) throws AmazonClientException;

    public abstract void delete(String ownerUser, String bucketName) throws AmazonClientException;

    /**
     * 强制删除bucket
     * 
     * @param userId
     * @param bucketName
     * @throws AmazonClientException
     */
    public abstract void forceDeleteBucket(String userId, String bucketName) throws AmazonClientException;

    /**
     * List指定用户的所有bucket
     * 
     * @param userId
     * @return
     * @throws AmazonClientException
     */
    public abstract List<BucketInfo> list(String userId) throws AmazonClientException;

    /**
     * Changes one grant and leaves the rest of the bucket's ACL as it was.
     */
    public abstract void grantPermission(String bucketName, String granteeID, Permission permission)
            throws AmazonClientException;

    public abstract AccessControlList getAcl(String bucketName) throws AmazonClientException;

    public abstract void revokePermission(String bucketName, String granteeID, Permission permission)
            throws AmazonClientException;

    /**
     * List指定bucket下面的Object
     * 
     * @param userId 所属用户
     * @param bucketName
     * @param marker 起始key
     * @return 指定bucket下面的Object
     * @throws AmazonClientException
     */
    public abstract ObjectListing listBucket(String userId, String bucketName, String marker)
            throws AmazonClientException;
}
