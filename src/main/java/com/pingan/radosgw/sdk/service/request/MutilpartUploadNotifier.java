package com.pingan.radosgw.sdk.service.request;

/**
 * Description : 多部分上传时，可以将上传过程不同阶段的数据通知给SDK调用者
 */
public interface MutilpartUploadNotifier {
	
	/**
	 * 阶段枚举
	 */
	public static enum STAGE{
		//初始化前
		beforeInit,
		//初始化完成
		inited,
		//文件上传前
		beforeUpload,
		//分部分文件上传成功
		partUploaded,
		//部分文件上传合并之前
		beforeComplete,
		//上传完成
		completed
	}
	
	/**
	 * 通知方法
	 */
	public void notifyUpload(String key,STAGE stage,int totalSize,int doneSize);
}
