/*
 * Builds the admin service facade for a passport and returns it wrapped in a JDK dynamic proxy, so
 * every call on the returned RGWAdminServiceFacade goes through ClientEventInvocationHandler,
 * which holds the real implementation.
 */
package com.pingan.radosgw.sdk.admin;

import com.pingan.radosgw.sdk.RGWPassport;
import com.pingan.radosgw.sdk.admin.service.RGWAdminServiceFacade;
import com.pingan.radosgw.sdk.admin.service.impl.RGWAdminServiceFacadeImpl;
import com.pingan.radosgw.sdk.common.debug.ClientEventInvocationHandler;

import java.lang.reflect.Proxy;

import bralalix.com.amazonaws.AmazonClientException;

public class RadosgwAdminServiceFactory {
    public static RGWAdminServiceFacade get(RGWPassport passport) throws AmazonClientException {
        ClassLoader classLoader = RadosgwAdminServiceFactory.class.getClassLoader();
        Class<?>[] interfaces = new Class<?>[] { RGWAdminServiceFacade.class };
        RGWAdminServiceFacade originService = new RGWAdminServiceFacadeImpl(passport);
        // Only interfaces can be proxied, so callers must hold the result as RGWAdminServiceFacade
        // and can't cast it to the implementation class.
        return (RGWAdminServiceFacade) Proxy.newProxyInstance(classLoader, interfaces, new ClientEventInvocationHandler(
                originService));
    }
}
