/*
 * Maps a topic to the Redis list key that producers push to and consumers pop from, and rejects
 * blank topics.
 */
package com.autonavi.socolframework.redis.mq;

import com.autonavi.socolframework.BizRuntimeException;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于redis实现的队列名的生成类
 *
 */
public class QueueNameBuilder {

    /**
     * 队列名格式
     */
    public static final String QUEUE_NAME_PATTERN = "l::_queue_%s";

    public static String name(String topic) {
        // Null, empty and whitespace-only topics throw BizRuntimeException; "orders" becomes
        // l::_queue_orders.
        if (StringUtils.isBlank(topic)) {
            throw new BizRuntimeException("'topic' parameter is blank.");
        }
        return String.format(QUEUE_NAME_PATTERN, topic);
    }
}
