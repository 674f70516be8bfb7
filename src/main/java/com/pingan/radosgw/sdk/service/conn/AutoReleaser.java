/*
 * Closes the HTTP connections behind downloaded S3 objects that nobody starts reading soon enough.
 * registerS3Object records each object both in a lookup map and in a queue, and a single
 * background thread sweeps that queue every 50 ms. Any entry still in the map that has neither
 * started reading nor reached the 20-second grace period is released and removed. Calling
 * releaseConnFor removes the map entry first, so the sweep then drops the queue entry without
 * touching it.
 */
package com.pingan.radosgw.sdk.service.conn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bralalix.com.amazonaws.services.s3.model.S3Object;
import bralalix.org.apache.http.client.methods.HttpRequestBase;

/**
 * Description : 对于已连接的连接，自动进行关闭
 */
public class AutoReleaser {

    /**
     * Grace period in milliseconds (20 000, i.e. 20 s) that a registered object may stay unread
     * before its connection is released.
     */
    private static final long S3_OBJECT_READ_START_MAX_DELAY = 20 * 1000;

    /**
     * An object counts as still holding a connection only while it has an entry here; both release
     * paths remove the entry.
     */
    private Map<S3Object, HttpRequestBase> indexMap = new ConcurrentHashMap<S3Object, HttpRequestBase>();

    private Queue<ReleaseObject> releaseQueue = new ConcurrentLinkedQueue<ReleaseObject>();

    private ExecutorService executorService;

    /**
     * Volatile so that the sweep thread sees the flag set by close and leaves its loop.
     */
    private volatile boolean closed = false;

    private static AutoReleaser instance = new AutoReleaser();

    private static Object instanceLock = new Object();

    private AutoReleaser(){
        executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new ReleaseTask());
    }

    /**
     * Returns the shared instance, swapping in a new one with its own sweep thread once the
     * current one is closed; objects registered with the closed instance are no longer swept.
     */
    public static AutoReleaser getInstance(){
        synchronized (instanceLock){
            if(instance.closed){
                instance = new AutoReleaser();
            }
        }
        return instance;
    }

    /**
     * Both structures must be filled: a queue entry whose object is missing from the map is
     * dropped unchecked at the next sweep.
     */
    public void registerS3Object(S3Object s3Object, HttpRequestBase httpRequest){
        indexMap.put(s3Object, httpRequest);
        releaseQueue.add(new ReleaseObject(s3Object, httpRequest));
    }

    /**
     * Does nothing for an unknown or already released object; removing the map entry also makes
     * the sweep discard its queued entry.
     */
    public void releaseConnFor(S3Object s3Object){
        final HttpRequestBase httpRequest = indexMap.get(s3Object);
        if(null != httpRequest){
            indexMap.remove(s3Object);
            httpRequest.releaseConnection();
        }
    }


    private class ReleaseTask implements Runnable {

        @Override
        public void run() {
            // The loop ends only through close; an interrupt is printed and the loop keeps
            // running.
            while (!closed) {
                runOnce();

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Drains the whole queue and puts live entries back only after the drain, so each entry is
         * checked once per sweep and the loop ends even though entries return to the queue.
         */
        private void runOnce(){
            final List<ReleaseObject> aliveObjects = new ArrayList<ReleaseObject>();
            ReleaseObject releaseObject = releaseQueue.poll();
            while (null != releaseObject) {
                if(!indexMap.containsKey(releaseObject.getS3Object())){
                    releaseObject = releaseQueue.poll();
                    continue;
                }

                if(isAlive(releaseObject)){
                    aliveObjects.add(releaseObject);
                } else {
                    release(releaseObject);
                }

                releaseObject = releaseQueue.poll();
            }
            releaseQueue.addAll(aliveObjects);
        }

        private void release(ReleaseObject releaseObject) {
            // 释放连接
            releaseObject.getHttpRequest().releaseConnection();
            indexMap.remove(releaseObject.getS3Object());
        }


        /**
         * 判断当前S3Object是否还有效
         */
        private boolean isAlive(ReleaseObject releaseObject) {
            final long current = System.currentTimeMillis();
            S3Object s3Object = releaseObject.getS3Object();
            // Once reading has started the connection stays registered; from then on only
            // releaseConnFor frees it.
            if(s3Object.isReadStarted()){
                return true;
            }

            // Example: created at 1 000 ms, checked at 20 999 ms gives a gap of 19 999, which is
            // still alive; at 21 000 ms the gap is 20 000, which is not below the limit, so the
            // entry is released.
            if(current - s3Object.getCreateTimestamp() < S3_OBJECT_READ_START_MAX_DELAY){
                return true;
            }

            return false;
        }
    }


    private static class ReleaseObject {

        private S3Object s3Object;

        private HttpRequestBase httpRequest;

        public ReleaseObject(S3Object s3Object, HttpRequestBase httpRequest) {
            this.s3Object = s3Object;
            this.httpRequest = httpRequest;
        }

        public S3Object getS3Object() {
            return s3Object;
        }

        public HttpRequestBase getHttpRequest() {
            return httpRequest;
        }

    }

    /**
     * Threads stop after their current sleep; later getInstance calls build a fresh instance.
     */
    public void close(){
        closed = true;
        executorService.shutdown();
    }
}
