/*
 * Holds the storage class chosen when a bucket is created.
 */
package com.pingan.radosgw.sdk.service.request;

/**
 * Description : 存储空间信息类
 */
public class CreateBucketConfiguration {
	private String storageClass;

	public String getStorageClass() {
		return storageClass;
	}

	public void setStorageClass(String storageClass) {
		this.storageClass = storageClass;
	}

}
