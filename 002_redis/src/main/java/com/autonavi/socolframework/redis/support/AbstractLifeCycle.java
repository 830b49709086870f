package com.autonavi.socolframework.redis.support;

/**
 * Start/stop state shared by long-running parts. start and stop each run their hook once per
 * change of state; the flag is volatile because other threads poll isRunning.
 */
public abstract class AbstractLifeCycle {

	private volatile boolean running = false;

	public synchronized void start() {
		if (running) {
			return;
		}
		doStart();
		running = true;
	}

	public synchronized void stop() {
		if (!running) {
			return;
		}
		running = false;
		doStop();
	}

	public boolean isRunning() {
		return running;
	}

	protected void doStart() {
	}

	protected void doStop() {
	}
}
