/*
 * Records the current length of each topic's Redis list in a shared hash, and records in a sorted
 * set when each entry was last refreshed. refresh reads LLEN for each queue and writes the result
 * one queue at a time, and get returns the whole hash. setJedisExecutor must be called before
 * refresh or get.
 */
package com.autonavi.socolframework.redis.mq;

import com.autonavi.socolframework.redis.JedisExecutor;

import java.util.Collection;
import java.util.Map;

import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.PipelineBase;

public class QueueLengthMonitor {

    public static final String QUEUE_LENGTH_KEY = "h::_$$_queue_$$_length_";

    public static final String REFRESHED_QUEUE_LENGTH_KEY = "z::_$$_queue_$$_length_$$_timestamp";

    private JedisExecutor jedisExecutor;

    void refresh(Collection<Queue> queues) {
        // A null or empty collection writes nothing.
        if (queues == null || queues.size() == 0) {
            return;
        }

        for (Queue queue : queues) {
            String name = QueueNameBuilder.name(queue.topic);
            updateLength(name, length(name));
        }
    }

    /**
     * 获取队列的簇状信息
     *
     * @return 队列名到队列长度的映射
     */
    public Map<String, String> get() {
        return this.jedisExecutor.execute(new JedisExecutor.Callback<Map<String, String>>() {
            @Override
            public Map<String, String> execute(JedisCommands jedis) {
                // Fields are list key names such as l::_queue_orders, not bare topics, and values
                // are lengths stored as decimal strings.
                return jedis.hgetAll(QUEUE_LENGTH_KEY);
            }
        });
    }

    /**
     * 获取队列的长度
     *
     * @param key 队列名
     * @return 队列长度
     */
    private long length(final String key) {
        return this.jedisExecutor.execute(new JedisExecutor.Callback<Long>() {
            @Override
            public Long execute(JedisCommands jedis) {
                return jedis.llen(key);
            }
        });
    }

    /**
     * 更新队列长度簇状信息
     *
     * @param field  队列名
     * @param length 队列长度
     */
    private void updateLength(final String field, final long length) {
        jedisExecutor.execute(new JedisExecutor.PipleCallbackNoResult() {
            @Override
            public void execute(PipelineBase pipeline) {
                // Both writes go through one pipeline; the sorted-set score is the refresh time in
                // milliseconds, so entries that have not been refreshed recently can be found by
                // score.
                pipeline.hset(QUEUE_LENGTH_KEY, field, String.valueOf(length));
                pipeline.zadd(REFRESHED_QUEUE_LENGTH_KEY, System.currentTimeMillis(), field);
            }
        });
    }

    public void setJedisExecutor(JedisExecutor jedisExecutor) {
        this.jedisExecutor = jedisExecutor;
    }
}
