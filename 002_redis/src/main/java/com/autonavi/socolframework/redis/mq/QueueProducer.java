/*
 * Serializes deliveries to JSON and pushes them onto a topic's Redis list, returning each
 * message's xid. send uses LPUSH and sendPrior uses RPUSH; consumers pop from the right with
 * BRPOP, so a prior message is taken before everything already waiting, while a normal one waits
 * behind them. Both string overloads wrap the content in a freshly built Delivery and then call
 * the Delivery overload.
 */
package com.autonavi.socolframework.redis.mq;

import com.autonavi.socolframework.redis.JedisExecutor;
import com.autonavi.socolframework.redis.JedisTemplate;
import com.autonavi.socolframework.redis.mq.protocol.Delivery;
import com.autonavi.socolframework.redis.support.JSONUtil;

import redis.clients.jedis.JedisCommands;

/**
 * 消息存放队列的类
 *
 */
public class QueueProducer {

    private final JedisExecutor jedisExecutor;

    public QueueProducer(JedisExecutor jedisExecutor) {
        this.jedisExecutor = jedisExecutor;
    }

    public QueueProducer(JedisTemplate jedisTemplate) {
        this.jedisExecutor = jedisTemplate.getJedisExecutor();
    }

    /**
     * 获取队列的长度
     *
     * @param topic 主题
     * @return 队列长度
     */
    public long getQueueLength(final String topic) {
        return jedisExecutor.execute(new JedisExecutor.Callback<Long>() {
            @Override
            public Long execute(JedisCommands jedis) {
                // A blank topic throws before any Redis command is sent; a list that does not
                // exist has length 0.
                return jedis.llen(buildQueueName(topic));
            }
        });
    }

    /**
     * 向队列存放消息
     *
     * @param topic   对应消息的主题
     * @param content 消息的消息内容
     * @return 消息的xid
     */
    public String send(String topic, String content) {
        // Only the payload is set here; the returned xid is whatever build() put in the header.
        Delivery.Builder builder = Delivery.newBuilder();
        builder.payload(content);
        return send(topic, builder.build());
    }

    /**
     * 向队列存放一个优先的消息
     *
     * @param topic   对应消息的主题
     * @param content 消息的消息内容
     * @return 消息的xid
     */
    public String sendPrior(String topic, String content) {
        Delivery.Builder builder = Delivery.newBuilder();
        builder.payload(content);
        return sendPrior(topic, builder.build());
    }


    /**
     * 存放消息到队列中
     *
     * @param topic    对应消息的主题
     * @param delivery 对应的队列消息体
     * @return 消息的xid
     */
    public String send(String topic, final Delivery delivery) {
        final String key = buildQueueName(topic);
        // The delivery is serialized before the Redis call, so a serialization failure pushes
        // nothing.
        final String value = JSONUtil.serialize(delivery);
        jedisExecutor.execute(new JedisExecutor.Callback<Boolean>() {
            @Override
            public Boolean execute(JedisCommands jedis) {
                jedis.lpush(key, value);
                return Boolean.TRUE;
            }
        });
        return delivery.header.xid;
    }

    /**
     * 存放优先的消息到队列中
     *
     * @param topic    对应消息的主题
     * @param delivery 对应的队列消息体
     * @return 消息的xid
     */
    public String sendPrior(String topic, final Delivery delivery) {
        final String key = buildQueueName(topic);
        final String value = JSONUtil.serialize(delivery);
        jedisExecutor.execute(new JedisExecutor.Callback<Boolean>() {
            @Override
            public Boolean execute(JedisCommands jedis) {
                // RPUSH adds at the tail that BRPOP reads from, so when several prior messages are
                // waiting the newest is served first.
                jedis.rpush(key, value);
                return Boolean.TRUE;
            }
        });
        return delivery.header.xid;
    }

    private static String buildQueueName(String topic) {
        return QueueNameBuilder.name(topic);
    }

    /**
     * 获取client
     *
     * @return client
     */
    public JedisExecutor getJedisExecutor() {
        return this.jedisExecutor;
    }

}
