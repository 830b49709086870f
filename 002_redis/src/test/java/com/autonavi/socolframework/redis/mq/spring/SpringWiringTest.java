/*
 * Starts one Spring context from spring-wiring.xml for all tests and checks what it builds. That
 * includes containers whose queues come from callback beans or from the mq namespace, a Metrics
 * bean handed to a container, an advised callback, and a schedule task that feeds its own queue.
 * RUN is set as the system property "run" before the context starts, so topics such as "plain-" +
 * RUN stay unique per run. Every callback writes into RECEIVED, which awaitReceived drains until
 * all expected payloads have appeared, in any order.
 */
package com.autonavi.socolframework.redis.mq.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.autonavi.socolframework.redis.RedisTestSupport;
import com.autonavi.socolframework.redis.mq.AbstractCallback;
import com.autonavi.socolframework.redis.mq.ConsumerContainer;
import com.autonavi.socolframework.redis.mq.Queue;
import com.autonavi.socolframework.redis.mq.QueueNameBuilder;
import com.autonavi.socolframework.redis.mq.QueueProducer;
import com.autonavi.socolframework.redis.mq.metric.Metrics;
import com.autonavi.socolframework.redis.mq.protocol.Delivery;
import com.autonavi.socolframework.redis.schedule.AbstractScheduleTask;
import com.autonavi.socolframework.redis.support.JSONUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Runs spring-wiring.xml: callbacks as beans, the mq namespace and a scheduled task.
 */
public class SpringWiringTest {

    /**
     * Shared by all callback beans and the task; awaitReceived drops any unexpected item it polls,
     * so leftovers from other tests do no harm.
     */
    static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<String>();
    private static final String RUN = String.valueOf(System.nanoTime());
    private static GenericXmlApplicationContext context;

    public static class Recording extends AbstractCallback {
        /**
         * Set from the bean definition; topic() returns it, so one class can serve several queues.
         */
        private String topic;

        public void setTopic(String topic) {
            this.topic = topic;
        }

        @Override
        public String topic() {
            return topic;
        }

        @Override
        public void execute(Delivery delivery) {
            RECEIVED.add(delivery.getPayload());
        }
    }

    /**
     * Returns 0 consumers, yet the queues using it get 2 (zero-RUN) and 1 (xml-b), as the tests
     * assert.
     */
    public static class ZeroCount extends Recording {
        @Override
        public int counsumerCount() {
            return 0;
        }
    }

    /**
     * This bean is advised by Advice, yet its queue is still named by the Proxied class, as the
     * first test asserts.
     */
    public static class Proxied extends Recording {
        @Override
        public int counsumerCount() {
            return 1;
        }
    }

    public static class Advice implements MethodInterceptor {
        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            // Records only execute calls, with an "advised:" prefix, then lets the call proceed,
            // so both the advised and plain payloads arrive.
            if ("execute".equals(invocation.getMethod().getName())) {
                RECEIVED.add("advised:" + ((Delivery) invocation.getArguments()[0]).getPayload());
            }
            return invocation.proceed();
        }
    }

    public static class Item {
        public String name;
    }

    public static class Task extends AbstractScheduleTask<Item> {
        List<Item> items = new ArrayList<Item>();
        /**
         * Counts selectTasks calls, so a test can tell whether selection was skipped.
         */
        int selections;

        @Override
        protected List<Item> selectTasks() {
            selections++;
            return items;
        }

        @Override
        protected void doTask(Item task) {
            RECEIVED.add("task:" + task.name);
        }
    }

    @BeforeClass
    public static void startContext() {
        // Must be set before the context is built, since the context's topics end in this run's
        // suffix.
        System.setProperty("run", RUN);
        context = new GenericXmlApplicationContext("spring-wiring.xml");
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    private static void awaitReceived(String... payloads) throws InterruptedException {
        List<String> missing = new ArrayList<String>(Arrays.asList(payloads));
        long deadline = System.currentTimeMillis() + 15000;
        // Polls in 100 ms steps for up to 15 seconds. A timed-out poll gives null, which remove
        // ignores, and unexpected payloads are dropped.
        while (!missing.isEmpty() && System.currentTimeMillis() < deadline) {
            missing.remove(RECEIVED.poll(100, TimeUnit.MILLISECONDS));
        }
        assertTrue("not received: " + missing, missing.isEmpty());
    }

    /**
     * A later queue with the same topic replaces an earlier one in the map.
     */
    private static Map<String, Queue> byTopic(ConsumerContainer container) {
        Map<String, Queue> queues = new HashMap<String, Queue>();
        for (Queue queue : container.getQueues()) {
            queues.put(queue.getTopic(), queue);
        }
        return queues;
    }

    private static Item item(String name) {
        Item item = new Item();
        item.name = name;
        return item;
    }

    @Test
    public void callbackBeansGetQueuesByClassAndReceiveTheirDeliveries() throws Exception {
        ConsumerContainer container = context.getBean("container", ConsumerContainer.class);
        Map<String, Queue> queues = byTopic(container);
        assertEquals(Recording.class.getName(), queues.get("plain-" + RUN).getCallback());
        assertEquals(3, (int) queues.get("plain-" + RUN).getConsumerCount());
        assertEquals(Proxied.class.getName(), queues.get("proxied-" + RUN).getCallback());
        assertEquals(1, (int) queues.get("proxied-" + RUN).getConsumerCount());
        assertEquals(2, (int) queues.get("zero-" + RUN).getConsumerCount());
        assertEquals(Task.class.getName(), queues.get("task-" + RUN).getCallback());
        // Three consumer threads were started for the plain queue, matching its count of 3.
        assertEquals(3, container.getQueueConsumers().get(queues.get("plain-" + RUN)).size());
        assertSame(context.getBean(Metrics.class), container.getMetrics());

        QueueProducer producer = context.getBean(QueueProducer.class);
        producer.send("plain-" + RUN, "j10-plain");
        producer.send("proxied-" + RUN, "j10-proxied");
        // The proxied payload must arrive both plain and with the advice's prefix.
        awaitReceived("j10-plain", "j10-proxied", "advised:j10-proxied");
    }

    @Test
    public void namespaceContainerStartsItsQueuesWithTheirCountsAndTimeouts() throws Exception {
        ConsumerContainer container = context.getBean("xmlContainer", ConsumerContainer.class);
        Map<String, Queue> queues = byTopic(container);
        assertEquals(2, container.getQueueConsumers().get(queues.get("xml-a-" + RUN)).size());
        assertEquals(1, container.getQueueConsumers().get(queues.get("xml-b-" + RUN)).size());
        // The timeouts 1 and 2 from the namespace elements reach the Queue objects.
        assertEquals(1, (int) queues.get("xml-a-" + RUN).getTimeout());
        assertEquals(2, (int) queues.get("xml-b-" + RUN).getTimeout());
        assertEquals(ZeroCount.class.getName(), queues.get("xml-b-" + RUN).getCallback());

        QueueProducer producer = context.getBean(QueueProducer.class);
        producer.send("xml-a-" + RUN, "j11-a");
        producer.send("xml-b-" + RUN, "j11-b");
        awaitReceived("j11-a", "j11-b");
    }

    @Test
    public void scheduledTaskEnqueuesSelectedItemsThatItsBeanConsumes() throws Exception {
        Task task = context.getBean(Task.class);
        task.items = Arrays.asList(item("t1"), item("t2"));
        // Called directly instead of waiting for the schedule; the items become deliveries that
        // the task bean's own doTask consumes.
        task.schedualSelectTask();
        awaitReceived("task:t1", "task:t2");
    }

    @Test
    public void taskSelectsOnlyWithAnEmptyQueueAFreeLockAndOnItsBoundHost() throws Exception {
        QueueProducer producer = context.getBean(QueueProducer.class);
        String topic = RedisTestSupport.unique("idle-task");
        String queueName = QueueNameBuilder.name(topic);
        // The lock key the task uses for its topic; setting it here makes the lock look held by
        // someone else.
        String lockKey = "k::schedule_task_lock_" + topic;
        Task task = new Task();
        task.setTaskProducer(producer);
        task.setTopic(topic);
        task.afterPropertiesSet();
        task.items = Arrays.asList(item("x"));
        Jedis jedis = context.getBean(JedisPool.class).getResource();
        try {
            producer.send(topic, "pending");
            // A pending message means the queue is not empty, so selection is skipped.
            task.schedualSelectTask();
            assertEquals(0, task.selections);

            jedis.del(queueName);
            jedis.set(lockKey, "another holder");
            // The queue is empty, but the lock is taken, so there is still no selection.
            task.schedualSelectTask();
            assertEquals(0, task.selections);

            jedis.del(lockKey);
            task.schedualSelectTask();
            // With both conditions clear, selectTasks runs once, the lock is gone afterwards, and
            // the item is queued as JSON.
            assertEquals(1, task.selections);
            assertFalse(jedis.exists(lockKey));
            assertEquals("{\"name\":\"x\"}", JSONUtil.deserialize(jedis.rpop(queueName), Delivery.class).getPayload());
            // No consumer serves this topic, so only the rpop above emptied the queue.
            assertEquals(0, producer.getQueueLength(topic));

            task.setBindToHost("another-host");
            // Bound to another host, the task does not select even with the queue empty and the
            // lock free.
            task.schedualSelectTask();
            assertEquals(1, task.selections);
            assertEquals(0, producer.getQueueLength(topic));

            String address = InetAddress.getLocalHost().getHostAddress();
            task.setBindToHost(address);
            // Bound to this machine's address, afterPropertiesSet makes the topic
            // "<topic>_<address>".
            task.afterPropertiesSet();
            assertEquals(topic + "_" + address, task.topic());
        } finally {
            jedis.close();
        }
    }
}
