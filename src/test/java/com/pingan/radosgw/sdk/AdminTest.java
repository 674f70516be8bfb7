/*
 * Integration tests for the admin facade. They create users and buckets, upload through a per-user
 * RadosgwService, and check counts, listings, ACLs and the HTTP status that each
 * AmazonClientException carries on refusal. Every user and bucket name gets a random suffix from
 * id, so the tests do not depend on each other or on earlier runs. The endpoint, the admin
 * credentials and helpers such as admin(), config and readString come from the StandInSupport base
 * class.
 */
package com.pingan.radosgw.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pingan.radosgw.sdk.admin.RadosgwAdminServiceFactory;
import com.pingan.radosgw.sdk.admin.dto.AccessKey;
import com.pingan.radosgw.sdk.admin.dto.BucketInfo;
import com.pingan.radosgw.sdk.admin.dto.UserInfo;
import com.pingan.radosgw.sdk.admin.request.impl.SetBucketACLRequest;
import com.pingan.radosgw.sdk.admin.service.RGWAdminServiceFacade;
import com.pingan.radosgw.sdk.common.RGWClient;
import com.pingan.radosgw.sdk.service.RadosgwService;
import com.pingan.radosgw.sdk.service.RadosgwServiceFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.AccessControlList;
import bralalix.com.amazonaws.services.s3.model.BatchPutInputStream;
import bralalix.com.amazonaws.services.s3.model.Grant;
import bralalix.com.amazonaws.services.s3.model.GroupGrantee;
import bralalix.com.amazonaws.services.s3.model.ObjectListing;
import bralalix.com.amazonaws.services.s3.model.ObjectMetadata;
import bralalix.com.amazonaws.services.s3.model.Permission;

// users, buckets, ACLs and a user's objects through RGWAdminServiceFacade
public class AdminTest extends StandInSupport {

	/**
	 * Appends the first eight characters of a random UUID, which are hex digits, so id("carol")
	 * gives something like carol3f09a1c2.
	 */
	private static String id(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * Builds a client signed with the user's first access key; a user with no keys would fail here
	 * with an index error.
	 */
	private static RadosgwService serviceOf(UserInfo user) throws Exception {
		AccessKey key = user.getKeys().get(0);
		return RadosgwServiceFactory.getFromConfigObject(config(endpoint, key.getAccessKey(), key.getSecretKey(), false));
	}

	@Test
	public void usersAreCreatedWithNewOrGivenKeys() throws Exception {
		RGWAdminServiceFacade admin = admin();
		String alice = id("alice");
		UserInfo created = admin.createUser(alice, "Alice");
		assertEquals("Alice", created.getUserName());
		// The secret returned at creation must match what a later lookup returns, which shows
		// createUser hands back the stored key.
		assertEquals(created.getKeys().get(0).getSecretKey(), admin.getUser(alice).getKeys().get(0).getSecretKey());

		UserInfo bob = new UserInfo();
		bob.setUserID(id("bob"));
		bob.setUserName("Bob");
		// When keys are supplied the service adopts them instead of generating new ones, and the
		// put below shows the given pair signs requests.
		bob.setKeys(Collections.singletonList(new AccessKey("bob-ak-" + bob.getUserID(), "bob-secret")));
		assertEquals("bob-ak-" + bob.getUserID(), admin.createUser(bob).getKeys().get(0).getAccessKey());
		// The bucket takes the user ID as its name, which is already unique.
		admin.createBucket(bob.getUserID(), bob.getUserID());
		serviceOf(bob).putObject(bob.getUserID(), "k", new ByteArrayInputStream(new byte[2]));

		try {
			// A second create with an existing ID is refused with 409 Conflict; the unknown ID
			// below gives 404.
			admin.createUser(alice, "again");
			fail();
		} catch (AmazonClientException e) {
			assertEquals(409, e.getStatusCode());
		}
		try {
			admin.getUser(id("nobody"));
			fail();
		} catch (AmazonClientException e) {
			assertEquals(404, e.getStatusCode());
		}
	}

	@Test
	public void bucketsAreCreatedCountedListedAndDeleted() throws Exception {
		RGWAdminServiceFacade admin = admin();
		String carol = id("carol");
		UserInfo user = admin.createUser(carol, "Carol");
		String full = id("full"), empty = id("empty");
		assertEquals(carol, admin.createBucket(carol, full).getOwnerUser());
		admin.createBucket(carol, empty);
		// The two uploads total 2100 bytes. The 3 * 1024 asserted below is larger, so usedBytes is
		// checked against the service's rounded-up accounting, not the raw sum.
		serviceOf(user).putObject(full, "one", new ByteArrayInputStream(new byte[1500]));
		serviceOf(user).putObject(full, "two", new ByteArrayInputStream(new byte[600]));

		BucketInfo info = admin.getBucket(full);
		assertEquals(carol, info.getOwnerUser());
		assertEquals(2, info.getObjectCount());
		assertEquals(3 * 1024, info.getUsedBytes());
		List<BucketInfo> buckets = admin.listBucket(carol);
		assertEquals(2, buckets.size());
		assertEquals(0, admin.getBucket(empty).getObjectCount());

		// Only the empty bucket can go through deleteBucket; the full one is refused further down.
		admin.deleteBucket(carol, empty);
		assertEquals(1, admin.listBucket(carol).size());
		try {
			admin.getBucket(empty);
			fail();
		} catch (AmazonClientException e) {
			assertEquals(404, e.getStatusCode());
		}

		// refused calls fail with the service's status: a name taken by another user, a bucket not empty, a wrong secret
		try {
			admin.createBucket(ADMIN, full);
			fail();
		} catch (AmazonClientException e) {
			assertEquals(409, e.getStatusCode());
		}
		try {
			admin.deleteBucket(carol, full);
			fail();
		} catch (AmazonClientException e) {
			assertEquals(409, e.getStatusCode());
		}
		try {
			// A passport with the admin access key but a wrong secret fails the signature check
			// with 403.
			RadosgwAdminServiceFactory.get(new RGWPassport(endpoint, ACCESS_KEY, "wrong")).getBucket(full);
			fail();
		} catch (AmazonClientException e) {
			assertEquals(403, e.getStatusCode());
		}
		// None of the refused calls changed the full bucket.
		assertEquals(2, admin.getBucket(full).getObjectCount());
	}

	@Test
	public void grantAndRevokeBucketPermissions() throws Exception {
		RGWAdminServiceFacade admin = admin();
		String owner = id("owner"), reader = id("reader");
		admin.createUser(owner, "Owner");
		UserInfo readerInfo = admin.createUser(reader, "Reader");
		String bucket = id("acl");
		admin.createBucket(owner, bucket);
		serviceOf(admin.getUser(owner)).putObject(bucket, "shared", new ByteArrayInputStream("shared".getBytes()));
		// Before any grant, the reader's own credentials are refused with 403.
		try {
			serviceOf(readerInfo).getObject(bucket, "shared");
			fail();
		} catch (AmazonClientException e) {
			assertEquals(403, e.getStatusCode());
		}
		// a group grant set by the owner outlives the grants and revokes of the facade
		String group = "http://acs.amazonaws.com/groups/global/AuthenticatedUsers";
		// Starting from the current ACL keeps the owner's existing grants in the document that is
		// written back. The request is signed with the owner's key instead of going through the
		// facade.
		AccessControlList withGroup = admin.getBucketAcl(bucket);
		withGroup.grantPermission(new GroupGrantee(group), Permission.READ_ACP);
		AccessKey ownerKey = admin.getUser(owner).getKeys().get(0);
		RGWClient.getClient(new RGWPassport(endpoint, ownerKey.getAccessKey(), ownerKey.getSecretKey()))
				.execRequest(new SetBucketACLRequest(bucket, withGroup));

		// grantBucketPermission must add the reader's grant and leave both the owner's
		// FULL_CONTROL and the group grant in place.
		admin.grantBucketPermission(bucket, reader, Permission.READ);
		AccessControlList acl = admin.getBucketAcl(bucket);
		assertEquals(owner, acl.getOwner().getId());
		assertTrue(grants(acl).contains(owner + ":FULL_CONTROL"));
		assertTrue(grants(acl).contains(reader + ":READ"));
		assertTrue(grants(acl).contains(group + ":READ_ACP"));
		assertEquals("shared", readString(serviceOf(readerInfo).getObject(bucket, "shared").getObjectContent()));

		// Revoking removes only the matching identifier and permission pair.
		admin.revokeBucketPermission(bucket, reader, Permission.READ);
		assertFalse(grants(admin.getBucketAcl(bucket)).contains(reader + ":READ"));
		assertTrue(grants(admin.getBucketAcl(bucket)).contains(group + ":READ_ACP"));
	}

	/**
	 * Flattens grants to identifier:PERMISSION strings, so a contains check can match one grant.
	 * For example, a reader granted READ gives reader1a2b3c4d:READ.
	 */
	private static List<String> grants(AccessControlList acl) {
		List<String> result = new ArrayList<String>();
		for (Grant grant : acl.getGrants()) {
			result.add(grant.getGrantee().getIdentifier() + ":" + grant.getPermission());
		}
		return result;
	}

	@Test
	public void listAUsersObjectsPageByPageThenForceDeleteTheBucket() throws Exception {
		RGWAdminServiceFacade admin = admin();
		String dave = id("dave");
		UserInfo user = admin.createUser(dave, "Dave");
		String bucket = id("many");
		admin.createBucket(dave, bucket);
		// Keys k0000 to k1000 are zero-padded to four digits, so lexical order matches numeric
		// order and k1000 sorts last.
		BatchPutInputStream[] puts = new BatchPutInputStream[1001];
		for (int i = 0; i < puts.length; i++) {
			puts[i] = new BatchPutInputStream(String.format("k%04d", i), new ByteArrayInputStream(new byte[1]), new ObjectMetadata());
		}
		serviceOf(user).batchPutObject(bucket, puts);

		// A null marker starts at the beginning. The first page holds 1000 of the 1001 keys and is
		// truncated, and its next marker leads to a page with only k1000.
		ObjectListing page = admin.listBucket(dave, bucket, null);
		assertEquals(1000, page.getObjectSummaries().size());
		assertTrue(page.isTruncated());
		page = admin.listBucket(dave, bucket, page.getNextMarker());
		assertEquals("k1000", page.getObjectSummaries().get(0).getKey());
		assertFalse(page.isTruncated());

		// forceDeleteBucket removes a bucket that still holds objects, leaving the user with no
		// buckets.
		admin.forceDeleteBucket(dave, bucket);
		assertTrue(admin.listBucket(dave).isEmpty());
	}
}
