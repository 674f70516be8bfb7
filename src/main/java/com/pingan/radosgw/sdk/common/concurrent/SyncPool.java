/*
 * Runs batches of Callable or Runnable tasks on one shared pool of 20 threads and blocks the
 * caller until the tasks finish or ten minutes pass. Callers get the single object from
 * instance(). executeCallables and executeRunnables first submit the whole list, then poll the
 * futures every 10 ms, and each pass keeps only the futures that are not yet done. close() shuts
 * the shared pool down, and the executor then rejects any later submissions.
 */
package com.pingan.radosgw.sdk.common.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import bralalix.com.amazonaws.AmazonClientException;

/**
 * 混合线程池，支持Callable和Runnable的同步执行
 *
 */
public class SyncPool {
	
	/**
	 * Ten minutes in milliseconds: 10*60*1000 = 600000, compared by timeout() against elapsed
	 * wall-clock time.
	 */
	private static final int TASK_TIMEOUT_10MINS = 10*60*1000;
	
	/**
	 * Created when the class loads, so every caller in the process shares this one pool.
	 */
	private static SyncPool instance = new SyncPool();
	
	/**
	 * Twenty workers serve all batches together; tasks beyond that wait in the queue, so one large
	 * batch can delay another caller's batch.
	 */
	private  ExecutorService pool = Executors.newFixedThreadPool(20);
	
	public static SyncPool instance(){
		return instance;
	}
	
	public static void close(){
		instance.shutdown();
	}
	
	private SyncPool(){
		
	}
	
	private void shutdown(){
		pool.shutdown();
	}
	
	/**
	 * 为了对多个异步线程的执行结果整体处理，在这里增加一个Callable接口的实现
	 * 提交后这些接口将同步执行，待执行完成后会返回全部的执行结果。
	 * 线程池的同步执行时间为TASK_TIMEOUT_10MINS，超过这个时间，线程将返回
	 * 可能仍然有线程没有执行完成。
	 * 
	 * @param <V>
	 * @param tasks
	 * @return
	 */
	public <V> List<V> executeCallables(List<? extends Callable<V>> tasks)
	throws AmazonClientException {
		// Every task is submitted before any waiting starts, so up to 20 of them run at once.
		List<Future<V>>  futures = submitCallables(tasks);
		return getResultsWithTimeout(futures);
	}
	
	/**
	 * 提交Runnable的同步执行
	 * @param tasks
	 */
	public void executeRunnables(List<? extends Runnable> tasks) {
		List<Future<?>>  futures = submitRunnables(tasks);
		waitWithTimeout(futures);
	}
	
	/**
	 * 等待Runnable的同步执行完成。超过TASK_TIMEOUT_10MINS后，将
	 * 超时退出
	 * @param futures
	 */
	private void waitWithTimeout(List<Future<?>>  futures){
		long start = System.currentTimeMillis();
		List<Future<?>> umcompletes = futures;
		// Each pass rebuilds the list with only the futures not yet done. An empty input list
		// returns at once without sleeping.
		while(umcompletes.size() > 0 && !timeout(start)){
			List<Future<?>> tempList = umcompletes;
			umcompletes = new ArrayList<Future<?>>();
			for(Future<?> future : tempList){
				if(!future.isDone()){
					umcompletes.add(future);
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the calling thread still sees the interruption
				// after this early return.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
	
	private List<Future<?>> submitRunnables(List<? extends Runnable> tasks){
		List<Future<?>>  futures = new ArrayList<Future<?>>();
		for(Runnable task : tasks){
			Future<?> future = pool.submit(task);
			futures.add(future);
		}
		
		return futures;
	}
	
	private <V> List<Future<V>> submitCallables(List<? extends Callable<V>> tasks){
		List<Future<V>>  futures = new ArrayList<Future<V>>();
		for(Callable<V> task : tasks){
			Future<V> future = pool.submit(task);
			futures.add(future);
		}
		
		return futures;
	}
	
	private <V> List<V> getResultsWithTimeout(List<Future<V>>  futures) 
	throws AmazonClientException{
		long start = System.currentTimeMillis();
		List<Future<V>> umcompletes = futures;
		List<V> results = new ArrayList<V>();
		// Results follow the order in which tasks are found done, not the input order. For tasks A
		// and B, if B is done on the first pass and A on the second, the result is [B, A].
		while(umcompletes.size() > 0 && !timeout(start)){
			List<Future<V>> tempList = umcompletes;
			umcompletes = new ArrayList<Future<V>>();
			for(Future<V> future : tempList){
				if(!future.isDone()){
					umcompletes.add(future);
				}else{
					// A failed or cancelled task makes getResult throw, which ends the whole wait.
					// Null results are skipped, so the returned list can be shorter than the task
					// list.
					V result = getResult(future);
					if(result == null){
						continue;
					}
					results.add(result);
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// Unlike the Runnable wait, an interruption here becomes an AmazonClientException
				// after the interrupt flag is restored.
				throw new AmazonClientException("wait for execute results interrupted", e);
			}
		}
		
		
		return results;
	}
	
	private <V> V getResult(Future<V> future) throws AmazonClientException{
		try {
			// The future is already done, so get() does not block. A task's own exception arrives
			// wrapped in ExecutionException and becomes the cause.
			return future.get();
		} catch (Exception e) {
			throw new AmazonClientException("get execute result failed", e);
		}
	}
	
	private boolean timeout(long start){
		long now = System.currentTimeMillis();
		// The test is strictly greater, so exactly 600000 ms elapsed still counts as within time.
		return now - start > TASK_TIMEOUT_10MINS;
	}
}
