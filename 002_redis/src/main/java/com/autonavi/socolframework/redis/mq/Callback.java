/*
 * Contract for a message handler: its topic, its consumer count and the work for each delivery.
 */
package com.autonavi.socolframework.redis.mq;

import com.autonavi.socolframework.redis.mq.protocol.Delivery;

public interface Callback {

    String topic();

    int counsumerCount();

    void execute(Delivery delivery);
}
