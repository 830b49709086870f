/*
 * Base callback that leaves the topic to subclasses and defaults to two consumers.
 */
package com.autonavi.socolframework.redis.mq;

public abstract class AbstractCallback implements Callback {

    @Override
    public abstract String topic();

    @Override
    public int counsumerCount() {
        return 2;
    }
}
