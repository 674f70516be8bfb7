/*
 * Holds the admin passport and the RGWClient built from it once in the constructor, so subclasses
 * send admin requests through getClient() and can read the passport, for example its endpoint.
 */
package com.pingan.radosgw.sdk.admin.service;

import com.pingan.radosgw.sdk.RGWPassport;
import com.pingan.radosgw.sdk.common.RGWClient;

import bralalix.com.amazonaws.AmazonClientException;

public abstract class AbstractAdminService {
    private RGWClient client;
    private RGWPassport adminPassport;

    protected AbstractAdminService(RGWPassport passport)
            throws AmazonClientException {
        this.client = RGWClient.getClient(passport);
        this.adminPassport = passport;
    }

    protected RGWClient getClient() {
        return client;
    }

    protected RGWPassport getAdminPassport() {
        return adminPassport;
    }
}
