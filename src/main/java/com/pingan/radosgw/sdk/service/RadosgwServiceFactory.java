/*
 * Creates RadosgwService clients from four kinds of configuration: the default source, a
 * properties file name, a config File, or an ObsClientConfig with an optional domain name. Each
 * path turns its input into an RGWPassport, builds a new RadosgwServiceImpl and wraps it in a JDK
 * dynamic proxy whose ClientEventInvocationHandler sees every call. Nothing is cached: each call
 * returns a fresh client. Only the ObsClientConfig paths read representPathInKey; the file-based
 * ones always pass false.
 */
package com.pingan.radosgw.sdk.service;

import com.pingan.radosgw.sdk.RGWPassport;
import com.pingan.radosgw.sdk.common.debug.ClientEventInvocationHandler;
import com.pingan.radosgw.sdk.config.ObsClientConfig;
import com.pingan.radosgw.sdk.service.impl.RadosgwServiceImpl;
import com.pingan.radosgw.sdk.util.RGWConfigWrapper;

import java.io.File;
import java.lang.reflect.Proxy;

import bralalix.com.amazonaws.AmazonClientException;

public class RadosgwServiceFactory {

	public static RadosgwService getFromDefault() throws AmazonClientException {
		RGWPassport passport = RGWConfigWrapper.loadDefault();
		return getServiceProxy(passport, false);
	}

	public static RadosgwService getFromConfigFile(String fileName)
			throws AmazonClientException {
		RGWPassport passport = RGWConfigWrapper.loadPropertiesFile(fileName);
		return getServiceProxy(passport, false);
	}

	public static RadosgwService getFromConfigFile(File confFile)
			throws AmazonClientException {
		RGWPassport passport = RGWConfigWrapper.loadConfigFile(confFile);
		return getServiceProxy(passport, false);
	}

	public static RadosgwService getFromConfigObject(ObsClientConfig config)
			throws AmazonClientException {
		RGWPassport passport = new RGWPassport(config);
		return getServiceProxy(passport, config.isRepresentPathInKey());
	}

	/**
	 * The cast to RadosgwService holds because the interfaces array passed to the proxy contains
	 * only RadosgwService. The factory's own class loader defines the proxy class.
	 */
	private static RadosgwService getServiceProxy(RGWPassport passport,
			boolean representPathInKey) throws AmazonClientException {
		ClassLoader classLoader = RadosgwServiceFactory.class.getClassLoader();
		Class<?>[] interfaces = new Class<?>[] { RadosgwService.class };
		RadosgwServiceImpl originService = new RadosgwServiceImpl(passport,
				representPathInKey);
		return (RadosgwService) Proxy.newProxyInstance(classLoader, interfaces,
				new ClientEventInvocationHandler(originService));
	}
	
	/**
	 * Like the one-argument form, except that domainName goes to the three-argument
	 * RadosgwServiceImpl constructor.
	 */
	public static RadosgwService getFromConfigObject(ObsClientConfig config,String domainName)
			throws AmazonClientException {
		RGWPassport passport = new RGWPassport(config);
		return getNewServiceProxy(passport, config.isRepresentPathInKey(),domainName);
	}
	
	private static RadosgwService getNewServiceProxy(RGWPassport passport,
			boolean representPathInKey,String domainName) throws AmazonClientException {
		ClassLoader classLoader = RadosgwServiceFactory.class.getClassLoader();
		Class<?>[] interfaces = new Class<?>[] { RadosgwService.class };
		RadosgwServiceImpl originService = new RadosgwServiceImpl(passport,
				representPathInKey,domainName);
		return (RadosgwService) Proxy.newProxyInstance(classLoader, interfaces,
				new ClientEventInvocationHandler(originService));
	}

}
