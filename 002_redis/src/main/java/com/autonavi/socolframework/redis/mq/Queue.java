/*
 * Describes one queue by topic, callback class name, consumer count and timeout. Equality and
 * hashing use the topic alone, so ConsumerContainer's set and map treat two queues with the same
 * topic as one.
 */
package com.autonavi.socolframework.redis.mq;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Queue {

    /**
     * Chains to a null topic and callback, one consumer and a timeout of 0.
     */
    private Queue() {
        this(null, null);
    }

    public Queue(String topic, String callback) {
        this(topic, callback, 1);
    }

    public Queue(String topic, String callback, Integer consumerCount) {
        this(topic, callback, consumerCount, 0);
    }

    /**
     * A null or negative timeout becomes 0, for example -5 is stored as 0.
     */
    public Queue(String topic, String callback, int consumerCount, Integer timeout) {
        this.topic = topic;
        this.callback = callback;
        this.consumerCount = consumerCount;
        this.timeout = (timeout == null || timeout < 0) ? 0 : timeout;
    }

    /**
     * Every field has a setter, for Spring bean definitions; only the topic affects equality and
     * hashing.
     */
    public String topic;
    public Integer consumerCount;
    public String callback;
    public Integer timeout;

    public String getTopic() {
        return topic;
    }


    public Integer getConsumerCount() {
        return consumerCount;
    }

    public String getCallback() {
        return callback;
    }

    public Integer getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return "Queue(topic=" + this.getTopic() + ", consumerCount=" + this.getConsumerCount()
                + ", callback=" + this.getCallback() + ", timeout=" + this.getTimeout() + ")";
    }

    /**
     * Hashes the topic only, to match equals.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(topic).toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        // isAssignableFrom also accepts subclasses of Queue, comparing only their topic.
        if (o != null && Queue.class.isAssignableFrom(o.getClass())) {
            Queue other = (Queue)o;
            equals = new EqualsBuilder().append(topic, other.topic).isEquals();
        }
        return equals;
    }

    public void setConsumerCount(Integer consumerCount) {
        this.consumerCount = consumerCount;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    /**
     * Stores the value as given; only the constructor maps null or negative values to 0.
     */
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

}
