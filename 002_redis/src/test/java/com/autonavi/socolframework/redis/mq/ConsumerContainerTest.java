/*
 * Tests ConsumerContainer end to end on a live Redis. setUp builds a fresh pool, producer and
 * container; its CallbackExecutor resolves only RecordingCallback and gives null for any other
 * class. tearDown destroys the container before closing the pool. RecordingCallback puts payloads
 * into the static RECEIVED queue and throws for payloads starting with "fail". The first test
 * covers order, added queues, failures, metrics and shutdown; the second covers recycling of
 * backups and the queue-length monitor.
 */
package com.autonavi.socolframework.redis.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.autonavi.socolframework.redis.JedisTemplate;
import com.autonavi.socolframework.redis.RedisTestSupport;
import com.autonavi.socolframework.redis.mq.metric.Metrics;
import com.autonavi.socolframework.redis.mq.protocol.Delivery;
import com.autonavi.socolframework.redis.support.JSONUtil;
import com.codahale.metrics.MetricRegistry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class ConsumerContainerTest {

    /**
     * Static so callback instances created by the executor reach the test; setUp clears it so
     * leftovers from one test cannot satisfy another's reads.
     */
    static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<String>();

    public static class RecordingCallback extends AbstractCallback {
        @Override
        public String topic() {
            return "unused";
        }

        @Override
        public void execute(Delivery delivery) {
            if (delivery.getPayload().startsWith("fail")) {
                throw new IllegalStateException("failed on purpose");
            }
            RECEIVED.add(delivery.getPayload());
        }
    }

    /**
     * Queues name their callback by class name, and the metrics counters are keyed by the same
     * string.
     */
    private static final String CALLBACK = RecordingCallback.class.getName();

    private JedisPool pool;
    private Jedis jedis;
    private QueueProducer producer;
    private ConsumerContainer container;

    @Before
    public void setUp() {
        RECEIVED.clear();
        pool = RedisTestSupport.newPool(16);
        jedis = pool.getResource();
        producer = new QueueProducer(new JedisTemplate(pool));
        container = new ConsumerContainer();
        container.setJedisTemplate(new JedisTemplate(pool));
        container.setCallbackExecutor(new CallbackExecutor() {
            @Override
            protected Callback getCallback(Class<? extends Callback> clazz) {
                // Only RecordingCallback is resolved; any other class gets null.
                return clazz == RecordingCallback.class ? new RecordingCallback() : null;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the container first stops consumer threads before their pool closes.
        container.destroy();
        jedis.close();
        pool.close();
    }

    private String next() throws InterruptedException {
        // Gives null after 15 seconds without a delivery, so a missing message fails the assert
        // instead of hanging.
        return RECEIVED.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void consumesInOrderAddsQueuesSurvivesFailuresRecordsMetricsAndStops() throws Exception {
        PrintStream out = System.out;
        // The console reporter is set up while System.out points at this buffer, so its later
        // reports land here, where the final assert reads them.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        Metrics metrics = new Metrics();
        metrics.setOutputToConsole(true);
        metrics.setReportInterval(1);
        System.setOut(new PrintStream(console, true));
        try {
            metrics.afterPropertiesSet();
        } finally {
            System.setOut(out);
        }
        MetricRegistry registry = Metrics.getMetricRegistry();
        // The metric registry is static and shared, so counts are read now and compared as
        // differences at the end.
        long succeeded = registry.counter(CALLBACK + ".true").getCount();
        long failed = registry.counter(CALLBACK + ".false").getCount();
        long unresolved = registry.counter("no.such.Callback.false").getCount();

        String topic = RedisTestSupport.unique("orders");
        String unknown = RedisTestSupport.unique("unknown");
        producer.send(topic, "a1");
        producer.send(topic, "a2");
        // sendPrior puts a0 at the consuming end, so it is taken before a1 and a2 although sent
        // last.
        producer.sendPrior(topic, "a0");
        container.setMetrics(metrics);
        container.setQueues(new HashSet<Queue>(Arrays.asList(new Queue(topic, CALLBACK, 1),
                new Queue(unknown, "no.such.Callback", 1))));
        // Consumers start only now, after all three messages were queued, so delivery order
        // reflects queue position alone.
        container.afterPropertiesSet();

        assertEquals("a0", next());
        assertEquals("a1", next());
        assertEquals("a2", next());
        // fail-1 throws in the callback and is never recorded; a3 arriving next shows the consumer
        // carried on.
        producer.send(topic, "fail-1");
        producer.send(topic, "a3");
        assertEquals("a3", next());
        // Two deliveries for the unresolved callback: they leave the queue (its length is 0 later)
        // but count as failures.
        producer.send(unknown, "x");
        producer.send(unknown, "y");

        // Adding the existing topic again with a count of 3 leaves that queue with 3 consumers, as
        // the next assert checks.
        container.addQueue(new Queue(topic, CALLBACK, 3));
        String later = RedisTestSupport.unique("later");
        container.addQueue(new Queue(later, CALLBACK, 2));
        // Lookup with the two-argument Queue finds the queue created with a count, so queues match
        // on topic and callback.
        assertEquals(3, container.getQueueConsumers().get(new Queue(topic, CALLBACK)).size());
        assertEquals(2, container.getQueueConsumers().get(new Queue(later, CALLBACK)).size());
        producer.send(later, "b1");
        assertEquals("b1", next());

        // A consumer stopped before its thread starts runs on, so all must be running first.
        for (List<QueueConsumer> consumers : container.getQueueConsumers().values()) {
            for (QueueConsumer consumer : consumers) {
                while (!consumer.isRunning()) {
                    Thread.sleep(10);
                }
            }
        }
        // Every queue has the default timeout of 0, so idle consumers wait 10 seconds at most.
        container.destroy();
        // destroy returns only after the consumer executor has terminated.
        assertTrue(container.getConsumerExecutor().isTerminated());
        assertEquals(0, producer.getQueueLength(unknown));

        // Successes: a0, a1, a2, a3 and b1 make 5. Failures: fail-1. Unresolved: x and y.
        assertEquals(succeeded + 5, registry.counter(CALLBACK + ".true").getCount());
        assertEquals(failed + 1, registry.counter(CALLBACK + ".false").getCount());
        assertEquals(unresolved + 2, registry.counter("no.such.Callback.false").getCount());
        // The callback's 6 deliveries (5 plus fail-1) must each be metered and timed; >= allows
        // for counts other tests left in the shared registry.
        assertTrue(registry.meter(CALLBACK).getCount() >= 6);
        assertTrue(registry.histogram(CALLBACK + ".delay").getCount() >= 6);
        assertTrue(registry.histogram(CALLBACK + ".execute").getCount() >= 6);
        // The captured console text doubles as the failure message, showing what was printed.
        assertTrue(console.toString(), console.toString().contains(CALLBACK + ".execute"));
    }

    @Test
    public void recyclesExpiredBackupsKeepsFailedOnesAndRefreshesQueueLengths() throws Exception {
        String topic = RedisTestSupport.unique("recycle");
        String idle = RedisTestSupport.unique("idle");
        // Backup key for this topic: a sorted set of deliveries scored by time in milliseconds.
        String toCheck = "z::_queue_tocheck::" + topic;
        String broken = RedisTestSupport.unique("broken");
        // A backup key of another type makes every backup write fail.
        jedis.set("z::_queue_tocheck::" + broken, "not a sorted set");
        // What a consumer that died mid-callback three minutes ago leaves behind.
        Delivery lost = Delivery.newBuilder().payload("lost").build();
        // Scored three minutes in the past, so the recycle pass treats it as expired and puts it
        // back on the queue.
        jedis.zadd(toCheck, System.currentTimeMillis() - 3 * 60 * 1000, JSONUtil.serialize(lost));
        producer.send(idle, "w1");
        producer.send(idle, "w2");

        container.setSupportRecycle(true);
        container.setRecycleInterval(1);
        // idle has no consumers, so its two messages stay queued and the monitor must report 2 for
        // it.
        container.setQueues(new HashSet<Queue>(Arrays.asList(new Queue(topic, CALLBACK, 1, 1),
                new Queue(idle, CALLBACK, 0), new Queue(broken, CALLBACK, 1, 1))));
        container.afterPropertiesSet();
        producer.send(topic, "fresh");
        assertEquals("fresh", next());
        // lost arrives only because recycling re-queued it from the backup set.
        assertEquals("lost", next());
        // fail-2 throws, so its backup is kept; done arriving next shows the consumer went on.
        producer.send(topic, "fail-2");
        producer.send(topic, "done");
        assertEquals("done", next());
        // Backup writes fail on broken's key, yet the delivery still reaches the callback.
        producer.send(broken, "unbacked");
        assertEquals("unbacked", next());

        // Polls up to 10 seconds until recycling leaves one backup and the monitor has stored
        // idle's length.
        long deadline = System.currentTimeMillis() + 10000;
        while ((jedis.zcard(toCheck) != 1 || !container.getQueueLengthMonitor().get().containsKey(QueueNameBuilder.name(idle)))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Only the failed delivery is still backed up.
        assertEquals(1, (long) jedis.zcard(toCheck));
        assertEquals("fail-2", JSONUtil.deserialize(jedis.zrange(toCheck, 0, -1).iterator().next(), Delivery.class).getPayload());
        assertEquals("2", container.getQueueLengthMonitor().get().get(QueueNameBuilder.name(idle)));
        // The topic's queue was drained, so its stored length is "0".
        assertEquals("0", container.getQueueLengthMonitor().get().get(QueueNameBuilder.name(topic)));
        // Backup keys outlive the test, so they are removed here.
        jedis.del(toCheck, "z::_queue_tocheck::" + broken);
    }
}
