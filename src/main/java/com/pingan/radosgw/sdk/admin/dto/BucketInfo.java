/*
 * Plain holder for one bucket's name, owner and usage figures. Response handlers fill it either
 * through the setters or through the four-argument constructor.
 */
package com.pingan.radosgw.sdk.admin.dto;

import bralalix.com.amazonaws.services.s3.model.Bucket;

public class BucketInfo{
	private String name;
	private String ownerUser;
	/**
	 * Byte total; BucketInfoResponseHandler derives it as the summed size_kb values times 1024.
	 */
	private long usedBytes;
	private long objectCount;
	
	/**
	 * Copies only the name from an S3 bucket, leaving ownerUser null and both counts at zero.
	 */
	public BucketInfo(Bucket s3Bucket) {
		this.name = s3Bucket.getName();
	}
	
	public BucketInfo(String name, String owner, long usedBytes, long objCount) {
		this.name = name;
		this.ownerUser = owner;
		this.usedBytes = usedBytes;
		this.objectCount = objCount;
	}
	
	public BucketInfo() {
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getUsedBytes() {
		return usedBytes;
	}
	public void setUsedBytes(long usedBytes) {
		this.usedBytes = usedBytes;
	}
	public long getObjectCount() {
		return objectCount;
	}
	public void setObjectCount(long objectCount) {
		this.objectCount = objectCount;
	}
	public String getOwnerUser() {
		return ownerUser;
	}
	public void setOwnerUser(String ownerUser) {
		this.ownerUser = ownerUser;
	}

	@Override
	public String toString() {
		return "BucketInfo [name=" + name + ", ownerUser=" + ownerUser + ", usedBytes=" + usedBytes + ", objectCount="
				+ objectCount + "]";
	}
}
