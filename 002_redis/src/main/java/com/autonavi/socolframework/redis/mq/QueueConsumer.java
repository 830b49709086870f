/*
 * Pulls JSON-encoded deliveries for one topic off a Redis list and hands each to a callback
 * executor, looping on its own thread. run starts the life cycle and then loops: it logs a
 * heartbeat, blocks on BRPOP through nextDelivery, optionally copies the message into a sorted set
 * scored by time (backup), invokes the callback and, on success, removes that copy (onCompleted).
 * When backup is on, checkExpireMessage moves copies older than maxProcessTime back onto the list,
 * so a message whose callback failed or never completed is delivered again. The constructor
 * derives both the list key and the sorted-set key from the topic.
 */
package com.autonavi.socolframework.redis.mq;

import com.alibaba.fastjson.JSON;
import com.autonavi.socolframework.redis.JedisExecutor;
import com.autonavi.socolframework.redis.mq.metric.Metrics;
import com.autonavi.socolframework.redis.mq.protocol.Delivery;
import com.autonavi.socolframework.redis.support.AbstractLifeCycle;
import com.autonavi.socolframework.redis.support.JSONUtil;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCommands;

/**
 * Redis Queue 实现, 生产消息采用lpush, 消费消息采用brpop,
 * 消费现场每隔一段时间检测是否存在"超时"消息, 存在则逆序导入队列
 *
 */
public class QueueConsumer extends AbstractLifeCycle implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(QueueConsumer.class);

    /********************************************************************************
     * VAR
     *
     *
     *******************************************************************************/

    // 消息处理超时时间
    // 如果大于此时间还没有ack, 会导致此消息被认为失败消息, 就有可能会被重复消费
    private static final int DEFALT_MAX_PROCESS_TIME = 2 * 60 * 1000;

    /**
     * Milliseconds a backed-up message may stay in the sorted set before checkExpireMessage
     * re-queues it; it defaults to 120000 ms and this class has no setter for it.
     */
    private int maxProcessTime = DEFALT_MAX_PROCESS_TIME;

    // 队列信息
    protected final Queue queue;

    // 队列名
    protected final String queueName;

    // 客户端
    protected final JedisExecutor jedisExecutor;

    // 回调执行器
    protected final CallbackExecutor callbackExecutor;

    // 是否增加备份队列
    protected final boolean backup;

    // 待处理检测队列
    protected final String toCheck;

    // 打印运行日志的周期
    private long heartbeatInterval = 30 * 1000L;

    // 打印下一次运行日志的时间
    private volatile long nextHeartbeat = System.currentTimeMillis();

    /**
     * Optional; while null, invokeCallback records no meters, histograms or counters.
     */
    protected Metrics metrics;

    /********************************************************************************
     * Constructor
     *
     *
     *******************************************************************************/

    QueueConsumer(Queue queue, JedisExecutor jedisExecutor, CallbackExecutor callbackExecutor) {
        // Backup defaults to off, so backup, onCompleted and checkExpireMessage all return without
        // touching Redis.
        this(queue, jedisExecutor, callbackExecutor, false);
    }

    QueueConsumer(Queue queue, JedisExecutor jedisExecutor, CallbackExecutor callbackExecutor, boolean backup) {
        this.queue = queue;
        this.backup = backup;
        // A blank topic makes QueueNameBuilder.name throw on the next line, so construction fails;
        // otherwise topic "orders" gives list key l::_queue_orders and check key
        // z::_queue_tocheck::orders.
        this.toCheck = "z::_queue_tocheck::" + queue.topic;
        this.queueName = QueueNameBuilder.name(this.queue.topic);
        this.jedisExecutor = jedisExecutor;
        this.callbackExecutor = callbackExecutor;

        if (log.isInfoEnabled()) {
            log.info("create queue consumer: queue={}, redis-list-key={}", queue.topic, queueName);
        }
    }

    /********************************************************************************
     * Methods
     *
     *
     *******************************************************************************/

    @Override
    public void run() {
        try {
            // A failed start is rethrown unchecked, ending the thread before any message is read.
            this.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The stop flag and the interrupt flag are only re-checked after nextDelivery returns, so
        // a blocking poll finishes or times out before the loop can end.
        while (isRunning() && !Thread.currentThread().isInterrupted()) {
            this.heartbeat();

            Delivery delivery = null;
            try {
                // Errors while fetching or parsing are logged and the loop goes straight to the
                // next poll.
                delivery = this.nextDelivery();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                continue;
            }

            // A timed-out poll yields null; a delivery with no payload is dropped here without
            // backup or callback.
            if (delivery == null || delivery.getPayload() == null) {
                continue;
            }

            // 队列备份
            try {
                this.backup(delivery);
            } catch (Exception e) {
                // The message is already popped, so a failed backup is logged and the callback
                // still gets it.
                log.error(e.getMessage(), e);
            }

            try {
                // Only a successful callback removes the backup copy; a failed one leaves it in
                // the sorted set so checkExpireMessage can put it back on the list later.
                boolean result = this.invokeCallback(delivery);
                if (result) {
                    this.onCompleted(delivery);
                }
            } catch (Throwable t) {
                // Throwable is caught so that an Error from the callback path does not end the
                // consumer thread.
                log.error(t.getMessage(), t);
            }
        }

        try {
            // stop runs once the loop exits, and its failure is only logged.
            this.stop();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * 从队列中取出下一条消息
     *
     * @return 消息, 没有消息时返回null
     */
    protected Delivery nextDelivery() {
        // Exceptions inside this Redis callback are logged and turned into null, so the caller
        // sees them as an empty poll.
        String value = this.jedisExecutor.execute(new JedisExecutor.Callback<String>() {

            @Override
            public String execute(JedisCommands jedis) {
                try {
                    List<String> result = null;
                    //未配置有效的超时时间时, 使用默认的10秒
                    if (queue.timeout != null && queue.timeout > 0) {
                        // Redis would treat a timeout of 0 as blocking until a message arrives, so
                        // a null, zero or negative timeout falls back to 10 seconds.
                        result = jedis.brpop(queue.timeout, queueName);
                    } else {
                        result = jedis.brpop(10, queueName);
                    }
                    //第一个值是key的名字
                    //第二个值是value值
                    log.info("topic : {}, result : {} ", queueName, JSON.toJSONString(result));
                    // Any result other than a two-element key/value pair, including null on
                    // timeout, counts as no message.
                    if (result != null && result.size() == 2) {
                        return result.get(1);
                    }
                } catch (Exception e) {
                    log.error("topic : {} ", queueName, e);
                    return null;
                }

                return null;
            }
        });

        // Blank strings are treated as an empty poll rather than parsed.
        if (StringUtils.isNotBlank(value)) {
            return JSONUtil.deserialize(value, Delivery.class);
        }

        return null;
    }

    /**
     * 备份消息.
     * <pre>
     * 备份使用redis的有序集合, score为当前时间戳
     * </pre>
     *
     * @param delivery 待备份的消息
     */
    protected void backup(final Delivery delivery) {
        if (!this.backup) {
            return;
        }
        this.jedisExecutor.execute(new JedisExecutor.CallbackNoResult() {

            @Override
            public void execute(JedisCommands jedis) {
                // The member is the delivery's JSON text and the score is the pop time in
                // milliseconds; onCompleted can only remove it if serializing the same delivery
                // yields an identical string.
                jedis.zadd(toCheck, System.currentTimeMillis(), JSONUtil.serialize(delivery));
            }
        });
    }

    /**
     * 检测超时消息.
     * <pre>
     * 将超过最大处理时间仍未完成的备份消息从有序集合中移除, 并重新放回队列
     * </pre>
     *
     */
    public void checkExpireMessage() {
        if (!this.backup) {
            return;
        }
        String[] members = this.jedisExecutor.execute(new JedisExecutor.Callback<String[]>() {

            @Override
            public String[] execute(JedisCommands jedis) {
                // Scores run from 0 up to now minus maxProcessTime; with the default 120000 ms and
                // now = 1,000,000 the cutoff is 880,000, so only copies backed up at least two
                // minutes ago are picked.
                Set<String> members = jedis.zrangeByScore(toCheck, 0.0d, System.currentTimeMillis() - maxProcessTime);

                String[] result = null;
                if (members != null && members.size() > 0) {
                    result = members.toArray(new String[0]);
                    // The picked members are removed from the sorted set before being pushed back,
                    // so this call re-queues each of them once.
                    jedis.zrem(toCheck, result);
                }

                return result;
            }
        });

        if (members != null && members.length > 0) {
            final String key = QueueNameBuilder.name(queue.topic);
            jedisExecutor.execute(new JedisExecutor.CallbackNoResult() {
                @Override
                public void execute(JedisCommands jedis) {
                    // LPUSH adds at the head while the consumer pops from the tail, so re-queued
                    // messages are served after those already waiting.
                    jedis.lpush(key, members);
                }
            });
        }
    }

    /**
     * 消息处理完成, 构造方法确定需要有备份, 消息完成的回调中会删除备份消息
     *
     * @param delivery 处理完成的消息
     */
    public void onCompleted(final Delivery delivery) {
        if (!this.backup) {
            return;
        }
        this.jedisExecutor.execute(new JedisExecutor.CallbackNoResult() {
            @Override
            public void execute(JedisCommands jedis) {
                // Removing a member that is no longer there, for example one already re-queued,
                // has no effect.
                jedis.zrem(toCheck, JSONUtil.serialize(delivery));
            }
        });
    }

    protected void heartbeat() {
        long now = System.currentTimeMillis();
        // nextHeartbeat starts at construction time, so the first check logs; after that, with the
        // 30000 ms default, a consumer writes at most one trace line per 30 s, and the deadline
        // advances even when trace is off.
        if (now > nextHeartbeat) {
            if (log.isTraceEnabled()) {
                log.trace("QueueConsumer[thread={}, topic={}, callback={}] is running",
                        Thread.currentThread().getName(), queue.topic, queue.callback);
            }

            nextHeartbeat = now + heartbeatInterval;
        }
    }

    /**
     * 执行回调
     *
     * @param delivery 待处理的消息
     * @return 回调是否执行成功
     */
    protected boolean invokeCallback(Delivery delivery) {
        long startedAt = System.currentTimeMillis();
        boolean executedSuccessfully = true;
        if (this.metrics != null) {
            // The meter is marked before the call, so it counts every attempt, failed ones
            // included.
            this.metrics.meter(this.queue.callback);
        }

        try {
            this.callbackExecutor.execute(queue.callback, delivery);
        } catch (Exception e) {
            // A callback exception is logged and reported as false instead of being rethrown,
            // which keeps the backup copy in place.
            executedSuccessfully = false;
            log.error(e.getMessage(), e);
        }

        if (this.metrics != null) {
            long finishedAt = System.currentTimeMillis();
            // Delay is time spent waiting in the queue: a header timestamp of 1000 and a start of
            // 1500 record 500 ms; the header is read only when metrics are set.
            this.metrics.histogram(queue.callback + ".delay", startedAt - delivery.getHeader().getTimestamp());
            this.metrics.histogram(queue.callback + ".execute", finishedAt - startedAt);
            // The counter name ends in .true or .false, so successes and failures are counted
            // separately for each callback.
            this.metrics.counter(queue.callback + "." + executedSuccessfully);
        }

        return executedSuccessfully;
    }

    public void setHeartbeatInterval(int seconds) {
        // Zero or negative input falls back to 30 s; the long multiplier keeps large values from
        // overflowing int, and 5 becomes 5000 ms.
        if (seconds <= 0) {
            seconds = 30;
        }
        this.heartbeatInterval = seconds * 1000L;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("QueueConsumer[")
                .append("topic=").append(queue.topic).append(", ")
                .append("consumerCount=").append(queue.consumerCount).append(", ")
                .append("callback=").append(queue.callback)
                .append("]");
        return sb.toString();
    }

    /********************************************************************************
     * Setters / Getters
     *
     *
     *******************************************************************************/

    public int getMaxProcessTime() {
        return maxProcessTime;
    }

    public Queue getQueue() {
        return queue;
    }

    public String getQueueName() {
        return queueName;
    }

    public JedisExecutor getJedisExecutor() {
        return jedisExecutor;
    }

    public CallbackExecutor getCallbackExecutor() {
        return callbackExecutor;
    }

    public boolean isBackup() {
        return backup;
    }

    public String getToCheck() {
        return toCheck;
    }

    public long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public long getNextHeartbeat() {
        return nextHeartbeat;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }
}
