/*
 * Checks QueueProducer on a live Redis. Each send wraps the payload in a JSON Delivery whose
 * header carries the returned 32-hex-digit id and a timestamp. send queues in FIFO order, and
 * sendPrior is taken ahead of everything queued. The list key is the topic behind an "l::_queue_"
 * prefix. It also checks two refusals: a blank topic fails before Redis is touched, and bad JSON
 * raises BizRuntimeException with a cause.
 */
package com.autonavi.socolframework.redis.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.autonavi.socolframework.BizRuntimeException;
import com.autonavi.socolframework.redis.RedisTestSupport;
import com.autonavi.socolframework.redis.JedisTemplate;
import com.autonavi.socolframework.redis.mq.protocol.Delivery;
import com.autonavi.socolframework.redis.support.JSONUtil;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class QueueProducerTest {

    @Test
    public void sendIsFifoAndSendPriorIsTakenFirst() {
        JedisPool pool = RedisTestSupport.newPool(2);
        Jedis jedis = pool.getResource();
        try {
            QueueProducer producer = new QueueProducer(new JedisTemplate(pool));
            String topic = RedisTestSupport.unique("orders");
            String first = producer.send(topic, "first");
            producer.send(topic, "second");
            String prior = producer.sendPrior(topic, "prior");
            // All three messages sit on one list, whichever send method queued them.
            assertEquals(3, producer.getQueueLength(topic));
            assertTrue(first.matches("[0-9a-f]{32}"));

            String key = QueueNameBuilder.name(topic);
            assertEquals("l::_queue_" + topic, key);
            // Pops from the right end as consumers do, so the prior message comes out first though
            // sent last.
            Delivery taken = JSONUtil.deserialize(jedis.rpop(key), Delivery.class);
            assertEquals("prior", taken.getPayload());
            assertEquals(prior, taken.getHeader().getXid());
            assertTrue(taken.getHeader().getTimestamp() > 0);
            // Reads raw bytes to show the stored JSON also decodes from bytes.
            taken = JSONUtil.deserializeFromBytes(jedis.rpop(key.getBytes()), Delivery.class);
            assertEquals("first", taken.getPayload());
            assertEquals(first, taken.getHeader().getXid());
            assertEquals("second", JSONUtil.deserialize(jedis.rpop(key), Delivery.class).getPayload());
        } finally {
            jedis.close();
            pool.close();
        }
    }

    @Test
    public void blankTopicAndBadJsonAreRefused() {
        try {
            // With a null executor, the blank-topic check must throw before any Redis call.
            new QueueProducer((com.autonavi.socolframework.redis.JedisExecutor) null).send(" ", "x");
            fail();
        } catch (BizRuntimeException e) {
            assertEquals("'topic' parameter is blank.", e.getMessage());
        }
        try {
            JSONUtil.deserialize("{not json", Delivery.class);
            fail();
        } catch (BizRuntimeException e) {
            // The JSON parser's exception is kept as the cause.
            assertTrue(e.getCause() != null);
        }
    }
}
