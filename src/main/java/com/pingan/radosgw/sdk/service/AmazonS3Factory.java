/*
 * Builds AmazonS3 clients. Each of the four static methods gets a RadosgwService from
 * RadosgwServiceFactory, from the default configuration, a config file name, a File or an
 * ObsClientConfig object, and wraps it in a new AmazonS3Impl.
 */
package com.pingan.radosgw.sdk.service;

import com.pingan.radosgw.sdk.config.ObsClientConfig;
import com.pingan.radosgw.sdk.service.impl.AmazonS3Impl;

import java.io.File;

import bralalix.com.amazonaws.AmazonClientException;

public class AmazonS3Factory {

	/**
	 * 从默认配置初始化AmazonS3的客户端
	 * @return
	 * @throws AmazonClientException
	 * @see RadosgwServiceFactory.getFromDefault
	 */
	public static AmazonS3 getFromDefault()throws AmazonClientException{
		// Each call creates a new service and client, since nothing is cached here. Any
		// AmazonClientException from the service factory propagates unchanged.
		RadosgwService radosgwService = RadosgwServiceFactory.getFromDefault();
		return new AmazonS3Impl(radosgwService);
	}
	
	/**
	 * 指定配置文件来初始化AmazonS3的客户端
	 * @param fileName
	 * @return
	 * @throws AmazonClientException
	 * @see RadosgwServiceFactory.getFromConfigFile(String fileName)
	 */
	public static AmazonS3 getFromConfigFile(String fileName) throws AmazonClientException{
		// The String overload passes the file name through to the service factory untouched.
		RadosgwService radosgwService = RadosgwServiceFactory.getFromConfigFile(fileName);
		return new AmazonS3Impl(radosgwService);
	}
	
	/**
	 * 指定配置文件来初始化AmazonS3客户端
	 * @param confFile
	 * @return
	 * @throws AmazonClientException
	 */
	public static AmazonS3 getFromConfigFile(File confFile) throws AmazonClientException{
		RadosgwService radosgwService = RadosgwServiceFactory.getFromConfigFile(confFile);
		return new AmazonS3Impl(radosgwService);
	}
	
	/**
	 * 指定配置对象来初始化AmazonS3客户端
	 * @param obsClientConfig
	 * @return
	 * @throws AmazonClientException
	 */
	public static AmazonS3 getFromConfigObject(ObsClientConfig obsClientConfig) throws AmazonClientException{
		// Useful when settings come from code rather than a file; the config object goes straight
		// to the service factory.
		RadosgwService radosgwService = RadosgwServiceFactory.getFromConfigObject(obsClientConfig);
		return new AmazonS3Impl(radosgwService);
	}
}
