/*
 * Produces and consumes scheduled work through a Redis-backed queue. On each scheduled call,
 * schedualSelectTask first checks that this host may produce and that the queue is empty. It then
 * takes a short Redis lock, asks the subclass's selectTasks for work and sends each item as JSON.
 * Consumers receive each Delivery in execute, which parses it into the subclass's type argument
 * and hands it to doTask. afterPropertiesSet must run before scheduling, because it sets the
 * private topic that is used both for the queue length check and for sending.
 */
package com.autonavi.socolframework.redis.schedule;

import com.alibaba.fastjson.JSON;
import com.autonavi.socolframework.redis.JedisExecutor;
import com.autonavi.socolframework.redis.mq.QueueProducer;
import com.autonavi.socolframework.redis.mq.protocol.Delivery;

import java.lang.reflect.ParameterizedType;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

import redis.clients.jedis.JedisCommands;

public abstract class AbstractScheduleTask<T> implements ScheduleTask<T>,
		InitializingBean {
	private static final Logger log = LoggerFactory
			.getLogger(AbstractScheduleTask.class);

	private static String LOCAL_HOST_ADDRESS;
	static {
		try {
			LOCAL_HOST_ADDRESS = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
		}
	}

	private String bindToHost;
	private QueueProducer taskProducer;
	private String topic;
	private String cronExpression;

	private String privateTopic;
	private Class<T> entityClass;
	@SuppressWarnings("unchecked")
	public AbstractScheduleTask() {
		// Reads the type argument from the direct superclass, so class A extends
		// AbstractScheduleTask<Order> yields Order.class. A runtime class without a concrete type
		// argument there fails here.
		entityClass = (Class<T>) ((ParameterizedType) getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0];
	}

	// 初始化
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.hasLength(topic);
		Assert.notNull(taskProducer);

		if (StringUtils.isNotBlank(bindToHost)) {
			if (StringUtils.equals(LOCAL_HOST_ADDRESS, bindToHost)) {
				// Appends an underscore and the local address to the topic, so a host-bound task
				// gets a queue of its own.
				privateTopic = String.format("%s_%s", topic, LOCAL_HOST_ADDRESS);
			} else {
				privateTopic = topic;
			}
		} else {
			privateTopic = topic;
		}
	}
	// 筛选需要处理的任务
	@Override
	public void schedualSelectTask() {
		if (StringUtils.isNotBlank(bindToHost)
				&& !StringUtils.equals(LOCAL_HOST_ADDRESS, bindToHost)) {
			if (log.isWarnEnabled()) {
				log.warn(
						"The task producer is not bound to this server: clazz={}, topic={}, bindToHost={}, current={}",
						this.getClass().getName(), privateTopic, bindToHost,
						LOCAL_HOST_ADDRESS);
			}
			return;
		}

		// A non-empty queue means the last batch is still being consumed, so producing now would
		// stack duplicates.
		long queueLength = taskProducer.getQueueLength(privateTopic);
		if (queueLength > 0) {
			// 队列尚未被消费完，本次调度不生产任务
			if (log.isInfoEnabled()) {
				log.info("Queue not processed to empty: clazz={}, topic={}",
						this.getClass().getName(), privateTopic);
			}
			return;
		}
		// 待选择的任务产生前需要获取锁
		String lockValue = buildSelectTaskLockValue();
		boolean acquiredLock = false;
		try {
			acquiredLock = acquireLock(lockValue);
			if (acquiredLock) {
				List<T> tasks = selectTasks();
				if (tasks == null || tasks.isEmpty()) {
					return;
				}

				for (T one : tasks) {
					try {
						// A failed send is logged, and the remaining items are still sent.
						taskProducer.send(topic(), JSON.toJSONString(one));
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			} else {
				if (log.isInfoEnabled()) {
					log.info("Did not get lock to select task: topic={}",
							privateTopic);
				}
			}
		} finally {
			// Releasing only after a successful acquire avoids deleting a lock held by another
			// instance.
			if (acquiredLock) {
				releaseLock(lockValue);
			}
		}
	}

	@Override
	public String topic() {
		return privateTopic;
	}

	@Override
	public int counsumerCount() {
		// Fixed at two consumers unless a subclass overrides it.
		return 2;
	}

	@Override
	public final void execute(Delivery delivery) {
		if (delivery == null || StringUtils.isBlank(delivery.getPayload())) {
			return;
		}
		// A blank payload is ignored before this parse, and a null result is skipped.
		T task = JSON.parseObject(delivery.getPayload(), entityClass);
		if (task != null) {
			doTask(task);
		}
	}

	protected abstract List<T> selectTasks();

	protected abstract void doTask(T task);

	// 获取一把锁，保证同时段只有一个调度任务选择任务产生
	protected boolean acquireLock(final String value) {
		final String lockKey = buildSelectTaskLockKey();
		return taskProducer.getJedisExecutor().execute(
				new JedisExecutor.Callback<Boolean>() {
					@Override
					public Boolean execute(JedisCommands jedis) {
						// setnx returns 1 only when the key was absent. The ten-second expiry then
						// clears a lock whose holder never released it.
						long updateCount = jedis.setnx(lockKey, value);
						if (updateCount == 1) {
							jedis.expire(lockKey, 10);// 超时10秒
							return true;
						}
						return false;
					}
				});
	}

	// 释放锁
	protected boolean releaseLock(final String value) {
		final String lockKey = buildSelectTaskLockKey();
		return taskProducer.getJedisExecutor().execute(
				new JedisExecutor.Callback<Boolean>() {
					@Override
					public Boolean execute(JedisCommands jedis) {
						String lockValue = jedis.get(lockKey);
						if (StringUtils.equals(value, lockValue)) {
							// 只有是同一把锁才可以删除
							jedis.del(lockKey);
							return true;
						}
						return false;
					}
				});
	}

	private String buildSelectTaskLockKey() {
		// Built from topic rather than privateTopic, so every host sharing a topic contends for
		// the same lock.
		return String.format("k::schedule_task_lock_%s", topic);
	}

	private String buildSelectTaskLockValue() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public void setBindToHost(String bindToHost) {
		this.bindToHost = bindToHost;
	}

	public void setTaskProducer(QueueProducer taskProducer) {
		this.taskProducer = taskProducer;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	@Override
	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

}
