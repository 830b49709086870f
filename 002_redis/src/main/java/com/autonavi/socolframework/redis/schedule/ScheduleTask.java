/*
 * Contract for a cron-timed task that selects work and queues it for consumers.
 */
package com.autonavi.socolframework.redis.schedule;

import com.autonavi.socolframework.redis.mq.Callback;

public interface ScheduleTask<T> extends Callback {
	// 选择任务，并投放到队列进行异步处理
	public void schedualSelectTask();
	String getCronExpression();
}
