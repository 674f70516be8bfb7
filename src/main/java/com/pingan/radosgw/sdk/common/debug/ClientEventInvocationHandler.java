/*
 * Dynamic-proxy handler that forwards each call to a wrapped object. It opens a per-thread trace
 * with OpEventListener.start() and closes it with complete() or exception(), rethrowing failures
 * as AmazonClientException.
 */
package com.pingan.radosgw.sdk.common.debug;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import bralalix.com.amazonaws.AmazonClientException;

public class ClientEventInvocationHandler implements InvocationHandler {

	private Object originService;
	public ClientEventInvocationHandler(Object originService) throws AmazonClientException{
		this.originService = originService;
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable {
		OpEventListener.start();
		try{
			// Failures inside the target arrive wrapped in InvocationTargetException, whose cause
			// is the real exception. An AmazonClientException cause is rethrown unchanged, and any
			// other cause is wrapped.
			Object result = method.invoke(originService, args);
			OpEventListener.complete();
			return result;
		}catch (Throwable t){
			OpEventListener.exception(t);
			if(t.getCause() != null && t.getCause() instanceof AmazonClientException){
				throw t.getCause();
			}
			throw new AmazonClientException(t.getCause());
		}
	}

}
