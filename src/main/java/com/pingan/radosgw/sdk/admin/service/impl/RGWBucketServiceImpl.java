/*
 * Carries out bucket administration with two kinds of client. The admin client from the superclass
 * looks up bucket info and user info. A per-user client, built from the owner's first access key,
 * creates and deletes buckets, lists buckets and objects, and reads and writes ACLs. Grant and
 * revoke find the owner, read the ACL as that owner, change it and write the whole list back.
 * Force delete pages through the objects, deleting each one, and then drops the bucket.
 */
package com.pingan.radosgw.sdk.admin.service.impl;

import com.pingan.radosgw.sdk.RGWPassport;
import com.pingan.radosgw.sdk.admin.dto.AccessKey;
import com.pingan.radosgw.sdk.admin.dto.BucketInfo;
import com.pingan.radosgw.sdk.admin.dto.UserInfo;
import com.pingan.radosgw.sdk.admin.request.impl.CreateBucketRequest;
import com.pingan.radosgw.sdk.admin.request.impl.DeleteBucketRequest;
import com.pingan.radosgw.sdk.admin.request.impl.DeleteObjectRequest;
import com.pingan.radosgw.sdk.admin.request.impl.GetBucketACLRequest;
import com.pingan.radosgw.sdk.admin.request.impl.GetBucketInfoRequest;
import com.pingan.radosgw.sdk.admin.request.impl.GetUserInfoRequest;
import com.pingan.radosgw.sdk.admin.request.impl.ListBucketRequest;
import com.pingan.radosgw.sdk.admin.request.impl.ListObjectRequest;
import com.pingan.radosgw.sdk.admin.request.impl.SetBucketACLRequest;
import com.pingan.radosgw.sdk.admin.response.AclResponseHandler;
import com.pingan.radosgw.sdk.admin.response.BucketInfoListResponseHandler;
import com.pingan.radosgw.sdk.admin.response.BucketInfoResponseHandler;
import com.pingan.radosgw.sdk.admin.response.ListObjectsResponseHandler;
import com.pingan.radosgw.sdk.admin.response.UserInfoResponseHandler;
import com.pingan.radosgw.sdk.admin.service.AbstractAdminService;
import com.pingan.radosgw.sdk.admin.service.RGWBucketService;
import com.pingan.radosgw.sdk.common.RGWClient;
import com.pingan.radosgw.sdk.common.concurrent.SyncPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.AccessControlList;
import bralalix.com.amazonaws.services.s3.model.CanonicalGrantee;
import bralalix.com.amazonaws.services.s3.model.ObjectListing;
import bralalix.com.amazonaws.services.s3.model.Permission;
import bralalix.com.amazonaws.services.s3.model.S3Object;

public class RGWBucketServiceImpl extends AbstractAdminService implements RGWBucketService {
    private SyncPool syncPool = SyncPool.instance();
    private static final String OBJECT_KEY_MAX = "1000";// 获取最多key数目

    public RGWBucketServiceImpl(RGWPassport passport) throws AmazonClientException {
        super(passport);
    }

    /**
     * A 404 from the server becomes null inside the task and is turned into a 404
     * AmazonClientException below. Any other failure from the task is wrapped in a new
     * AmazonClientException.
     */
    public BucketInfo get(String bucketName) throws AmazonClientException {
        Callable<BucketInfo> task = new GetSubBucketTask(getClient(), bucketName);
        BucketInfo bucketInfo = null;
        try {
            // call() runs directly on the calling thread.
            bucketInfo = task.call();
        } catch (Exception e) {
            throw new AmazonClientException(e);
        }
        if (bucketInfo == null) {
            throw new AmazonClientException(404, "bucket Not found");
        }
        return bucketInfo;
    }

    /**
     * The bucket is created with the owner's credentials. The returned BucketInfo is built locally
     * with only name and owner and is not read back from the server.
     */
    public BucketInfo create(String ownerUser, String bucketName) throws AmazonClientException {
        new CreateSubBucketTask(getUserClient(ownerUser), bucketName).run();
        BucketInfo bucketInfo = new BucketInfo();
        bucketInfo.setName(bucketName);
        bucketInfo.setOwnerUser(ownerUser);
        return bucketInfo;
    }

    public void delete(String userId, String bucketName) throws AmazonClientException {
        new DeleteSubBucketTask(getUserClient(userId), bucketName).run();
    }

    /**
     * Each pass lists at most OBJECT_KEY_MAX keys after marker, deletes them one request at a
     * time, and repeats while the listing is truncated. For example, 2500 objects take three
     * listings of 1000, 1000 and 500. A failure partway through leaves the bucket partly emptied.
     */
    public void forceDeleteBucket(String userId, String bucketName) throws AmazonClientException {
        RGWClient userClient = getUserClient(userId);
        ObjectListing objects;
        String marker = null;
        do {
            // listBucket builds a fresh user client, so every page also fetches the user's info
            // again.
            objects = listBucket(userId, bucketName, marker);
            for (S3Object object : objects.getObjectSummaries()) {
                userClient.execRequest(new DeleteObjectRequest(bucketName, object.getKey()));
            }
            marker = objects.getNextMarker();
        } while (objects.isTruncated());
        delete(userId, bucketName);
    }

    /**
     * Bucket names are listed as the user, and each one is then fetched through get with the admin
     * client. If any listed bucket cannot be found by then, get throws and the whole call fails.
     */
    public List<BucketInfo> list(String userID) throws AmazonClientException {
        List<BucketInfo> result = new ArrayList<BucketInfo>();
        List<BucketInfo> buckets = getUserClient(userID).execRequest(new ListBucketRequest(),
                new BucketInfoListResponseHandler());
        if (buckets.isEmpty()) {
            return result;
        }

        for (BucketInfo bucket : buckets) {
            result.add(get(bucket.getName()));
        }
        return result;
    }

    /**
     * Read-modify-write of the whole ACL. The owner is looked up with the admin client, the ACL is
     * read and written as that owner, and the grantee is resolved to its user ID and display name.
     * The list written back replaces what the bucket holds at that moment.
     */
    public void grantPermission(String bucketName, String granteeID, Permission permission)
            throws AmazonClientException {
        String userID = getBucketOwner(bucketName);
        AccessControlList acl = getAcl(userID, bucketName);
        CanonicalGrantee grantee = getGrantee(granteeID);

        acl.grantPermission(grantee, permission);

        setBucketAcl(userID, bucketName, acl);
    }

    /**
     * Same steps as grantPermission, except the permission is removed rather than added.
     */
    public void revokePermission(String bucketName, String granteeID, Permission permission)
            throws AmazonClientException {
        String userID = getBucketOwner(bucketName);
        AccessControlList acl = getAcl(userID, bucketName);
        CanonicalGrantee grantee = getGrantee(granteeID);

        acl.revokePermission(grantee, permission);

        setBucketAcl(userID, bucketName, acl);
    }

    private void setBucketAcl(String userID, String bucketName, AccessControlList acl) throws AmazonClientException {
        new SetBucketACLTask(getUserClient(userID), bucketName, acl).run();
    }

    /**
     * Uses the admin client because the owner is not known yet. The returned owner ID is what
     * getUserClient needs for the per-user steps.
     */
    private String getBucketOwner(String bucketName) throws AmazonClientException {
        BucketInfo subBucket = getClient().execRequest(new GetBucketInfoRequest(bucketName),
                new BucketInfoResponseHandler());

        return subBucket.getOwnerUser();
    }

    public AccessControlList getAcl(String bucketName) throws AmazonClientException {
        return this.getAcl(getBucketOwner(bucketName), bucketName);
    }

    /**
     * The ACL is read with the owner's credentials, not the admin client.
     */
    private AccessControlList getAcl(String userID, String bucketName) throws AmazonClientException {
        GetBucketACLRequest request = new GetBucketACLRequest(bucketName);
        return getUserClient(userID).execRequest(request, new AclResponseHandler());
    }

    /**
     * The grantee is resolved through a user-info lookup, so an unknown ID fails here, before
     * anything is written.
     */
    private CanonicalGrantee getGrantee(String granteeID) throws AmazonClientException {
        UserInfo granteeInfo = getClient().execRequest(new GetUserInfoRequest(granteeID), new UserInfoResponseHandler());
        return new CanonicalGrantee(granteeInfo.getUserID(), granteeInfo.getUserName());
    }

    // Builds a client that acts as the given user, using that user's first access key
    private RGWClient getUserClient(String userID) throws AmazonClientException {
        UserInfo ownerUser = getClient().execRequest(new GetUserInfoRequest(userID), new UserInfoResponseHandler());
        // Only the first key is used. A user with an empty key list makes get(0) throw
        // IndexOutOfBoundsException rather than AmazonClientException.
        AccessKey key = ownerUser.getKeys().get(0);
        // The endpoint comes from the admin passport, so the user client talks to the same
        // gateway.
        RGWPassport passport = new RGWPassport(getAdminPassport().getEndPoint(), key.getAccessKey(), key.getSecretKey());
        return RGWClient.getClient(passport);
    }

    /**
     * Returns null instead of throwing when the server answers 404, which lets get decide how a
     * missing bucket is reported. Any other AmazonClientException is rethrown.
     */
    private class GetSubBucketTask implements Callable<BucketInfo> {
        private RGWClient client;
        private String subBucket;

        public GetSubBucketTask(RGWClient client, String subBucket) {
            this.client = client;
            this.subBucket = subBucket;
        }

        public BucketInfo call() throws Exception {
            BucketInfo bucketInfo = null;
            try {
                bucketInfo = client.execRequest(new GetBucketInfoRequest(subBucket), new BucketInfoResponseHandler());
            } catch (AmazonClientException e) {
                if (e.getStatusCode() != 404) {
                    throw e;
                } else {
                    return null;
                }
            }
            return bucketInfo;
        }
    }

    /**
     * This task and the two below each send one request with the client they are given, so the
     * caller decides whose credentials apply.
     */
    private class SetBucketACLTask {
        private RGWClient client;
        private String subBucket;
        private AccessControlList acl;

        public SetBucketACLTask(RGWClient client, String subBucket, AccessControlList acl) {
            this.client = client;
            this.subBucket = subBucket;
            this.acl = acl;
        }

        public void run() throws AmazonClientException {
            client.execRequest(new SetBucketACLRequest(subBucket, acl));
        }
    }

    private class CreateSubBucketTask {
        private RGWClient client;
        private String subBucket;

        public CreateSubBucketTask(RGWClient client, String subBucket) {
            this.client = client;
            this.subBucket = subBucket;
        }

        public void run() throws AmazonClientException {
            client.execRequest(new CreateBucketRequest(subBucket));
        }
    }

    private class DeleteSubBucketTask {
        private RGWClient client;
        private String subBucket;

        public DeleteSubBucketTask(RGWClient client, String subBucket) {
            this.client = client;
            this.subBucket = subBucket;
        }

        public void run() throws AmazonClientException {
            client.execRequest(new DeleteBucketRequest(subBucket));
        }
    }

    /**
     * marker is the key to start after, or null for the first page. The listing is read with the
     * user's client, and at most OBJECT_KEY_MAX keys come back per call.
     */
    @Override
    public ObjectListing listBucket(String userId, String bucketName, String marker) throws AmazonClientException {
        return getUserClient(userId).execRequest(
                new ListObjectRequest(bucketName, marker, OBJECT_KEY_MAX), new ListObjectsResponseHandler());
    }
}
