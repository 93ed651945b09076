package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Utilities for invoking a group of <code>Callables</code> on a thread pool.
 */
public class CallableUtil {

	/**
	 * Invoke a group of <code>Callables</code> on a thread pool. This method waits indefinitely for the results
	 * of the <code>Callables</code> and retains the administrative operation context of the caller.
	 * 
	 * @param callables
	 *            - The <code>Callables</code> to execute.
	 * 
	 * @return Future results of the <code>Callables</code> execution.
	 */
	public static <V> List<Future<V>> execute(List<? extends Callable<V>> callables) throws InterruptedException {
		return execute(callables, -1, null);
	}

	/**
	 * Invoke a group of <code>Callables</code> on a thread pool. This method waits for the specified time period for the
	 * results of the <code>Callables</code> and retains the administrative operation context of the caller.
	 * 
	 * @param callables
	 *            - The <code>Callables</code> to execute.
	 * @param timeout
	 *            - The maximum time to wait.
	 * @param timeUnit
	 *            - The time unit of the <code>timeout</code> parameter.
	 * 
	 * @return Future results of the <code>Callables</code> execution.
	 */
	public static <V> List<Future<V>> execute(List<? extends Callable<V>> callables, long timeout, TimeUnit timeUnit) throws InterruptedException {
		boolean stopRequested = AdminTokenUtil.stopRequested;
		List<Future<V>> results = null;

		// Create an executor service that can copy an operation context
		ExecutorService executorService = new ContextAwareExecutor(callables.size());

		// Invoke the collection of tasks
		if (timeout > 0 && timeUnit != null) {
			results = executorService.invokeAll(callables, timeout, timeUnit);
		} else {
			results = executorService.invokeAll(callables);
		}

		// Get individual future results.
		for (Future<V> result : results) {
			try {
				result.get();
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				// Swallow it.
			}
			if (stopRequested) {
				break;
			}
		}

		// Shut down the pool
		executorService.shutdownNow();

		return results;
	}

	/**
	 * Thread pool executor that makes a best effort at maintaining the fact that all threads
	 * in pool should be executing for the same admin operation context.
	 */
	static class ContextAwareExecutor extends ThreadPoolExecutor {
		AdminOperationContext context = null;
		String asyncJobId = null;

		public ContextAwareExecutor(int nThreads) {
			super(nThreads, nThreads, 5, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

			// Get context from current thread and copy it to new threads
			this.context = AdminOperationContextManager.getContext();

			// If current thread is an a-sync job thread, get the ID of the job
			if (AsyncJobsManager.isJobAsync()) {
				this.asyncJobId = AsyncJobsManager.getAsyncJobId();
			}
		}

		@Override
		protected void beforeExecute(Thread t, Runnable r) {

			// If the caller was an a-sync job thread, let this thread adopt the job
			if (this.asyncJobId != null) {
				AsyncJobsManager.adoptThread(this.asyncJobId);
			}

			// Request attachment of this thread to the current operation context.
			AdminOperationContextManager.attachCurrentThreadToContext(this.context);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {

			// Release thread from current operation context
			AdminOperationContextManager.detachCurrentThreadFromContext();
		}
	}
}
