/*
 * Base class for upload streams that keep a running MD5 digest of the bytes subclasses pass to
 * updateMd. close does nothing, so generic close calls leave the stream open, and subclasses
 * release resources in closeReally. seek is refused unless a subclass overrides it.
 */
package com.pingan.radosgw.sdk.common;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class MutilpartInputStream extends InputStream {
    private  MessageDigest md;
    public MutilpartInputStream()
    {
        try {
            md= MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void close() throws IOException{ }
    public abstract void closeReally() throws IOException;
    public void resetMd() {md.reset();}

    protected void updateMd(int b) {md.update((byte) b);}
    protected void updateMd(byte[] b, int off, int len) {md.update(b,off,len);}

    public void seek(long pos) throws IOException{
        throw new IOException("seek not allowed");
    }

}
