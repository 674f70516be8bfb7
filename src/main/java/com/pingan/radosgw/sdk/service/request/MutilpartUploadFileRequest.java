/*
 * A mutable settings holder for a multipart upload of a local file. It names the target bucket and
 * key, the source path, a checkpoint location and the object metadata. It also carries the part
 * size, MD5 and checkpoint switches, a retry count and an optional progress notifier. Setters
 * store their values without checks, except setRetryTimes, which clamps its input.
 */
package com.pingan.radosgw.sdk.service.request;

import bralalix.com.amazonaws.services.s3.model.ObjectMetadata;

/**
 * Description : 多部分上传请求类，上传大文件时使用
 */
public class MutilpartUploadFileRequest {
	//存储空间名称
	private String bucket;
	//文件名
	private String key;
	//文件名
	private String uploadFile;
	//多部分上传进度文件存放目录，进度文件随着多部分上传过程的进行而变化，以支持断点续传
	private String checkpointFile;
	// 文件对象的元信息
	private ObjectMetadata objectMetadata;
	//单个部分文件的大小，默认为5MB
	private long partSize = 5*1024*1024;
	//设置是否需要校验MD5值
	private boolean enableMD5 = true;
	//设置是否开启断点续传功能
	private boolean enableCheckpoint = true;
	//设置最大重试次数
	private int retryTimes = 0;
	//设置文件分段上传通知对象
	private MutilpartUploadNotifier uploadNotifier;
	
	public String getBucket(){
	   	return bucket;
	}

	public void setBucket(String bucket){
	   	this.bucket = bucket;
	}

	public String getKey(){
	   	return key;
	}

	public void setKey(String key){
	   	this.key = key;
	}

	public String getUploadFile(){
	   	return uploadFile;
	}

	public void setUploadFile(String uploadFile){
	   	this.uploadFile = uploadFile;
	}

	public String getCheckpointFile(){
	   	return checkpointFile;
	}

	public void setCheckpointFile(String checkpointFile){
	   	this.checkpointFile = checkpointFile;
	}

	public ObjectMetadata getObjectMetadata(){
	   	return objectMetadata;
	}

	public void setObjectMetadata(ObjectMetadata objectMetadata){
	   	this.objectMetadata = objectMetadata;
	}

	/**
	 * Defaults to 5*1024*1024 = 5 242 880 bytes; for example, a 12 MB file would need three parts
	 * at this size.
	 */
	public long getPartSize(){
	   	return partSize;
	}

	/**
	 * Any value is accepted here, including zero or a negative number.
	 */
	public void setPartSize(long partSize){
	   	this.partSize = partSize;
	}

	public boolean isEnableMD5(){
	   	return enableMD5;
	}

	public void setEnableMD5(boolean enableMD5){
	   	this.enableMD5 = enableMD5;
	}

	public boolean isEnableCheckpoint(){
	   	return enableCheckpoint;
	}

	public void setEnableCheckpoint(boolean enableCheckpoint){
	   	this.enableCheckpoint = enableCheckpoint;
	}

	public int getRetryTimes(){
	   	return retryTimes;
	}

	public void setRetryTimes(int retryTimes){
		// Clamps the count to the range 0 to 3: -2 is stored as 0, 7 as 3 and 2 as 2. The default
		// is 0.
		if(retryTimes  < 0){
			retryTimes = 0;
		}
		
		if(retryTimes  > 3){
			retryTimes = 3;
		}
	   	this.retryTimes = retryTimes;
	}

	/**
	 * May be null, because none is set by default.
	 */
	public MutilpartUploadNotifier getUploadNotifier(){
	   	return uploadNotifier;
	}

	public void setUploadNotifier(MutilpartUploadNotifier uploadNotifier){
	   	this.uploadNotifier = uploadNotifier;
	}
	
}
