package com.autonavi.socolframework.redis.support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {

	/**
	 * Shuts the pool down, waits up to the timeout for its tasks to end, then interrupts those
	 * still running.
	 */
	public static void shutdownAndAwaitTermination(ExecutorService pool, long timeout, TimeUnit unit) {
		pool.shutdown();
		try {
			if (!pool.awaitTermination(timeout, unit)) {
				pool.shutdownNow();
			}
		} catch (InterruptedException e) {
			pool.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}
