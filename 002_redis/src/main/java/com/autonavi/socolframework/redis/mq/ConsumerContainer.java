/*
 * Runs Redis queue consumers and their background upkeep. Spring init calls start and destroy
 * calls stop, and doStart and doStop hold this class's work. doStart checks the executors and the
 * isStart flag. It creates a consumer thread pool, submits consumerCount consumers for each
 * configured queue, and records them in queueConsumers. It then schedules three kinds of periodic
 * work: a trace log of the consumer pool, a queue-length refresh, and, with supportRecycle, an
 * expired-message check. addQueue can add topics while the container runs. doStop stops each
 * consumer and then shuts down both pools.
 */
package com.autonavi.socolframework.redis.mq;

import com.autonavi.socolframework.redis.JedisExecutor;
import com.autonavi.socolframework.redis.JedisTemplate;
import com.autonavi.socolframework.redis.mq.metric.Metrics;
import com.autonavi.socolframework.redis.support.AbstractLifeCycle;
import com.autonavi.socolframework.redis.support.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class ConsumerContainer extends AbstractLifeCycle implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ConsumerContainer.class);

    /**
     * Delay in seconds between runs of the expired-message check.
     */
    private static final int DEFAULT_RECYLE_INTERVAL = 180;
    /**
     * Default for both the consumer heartbeat and the pool-monitor delay in seconds.
     */
    private static final int DEFAULT_HEARTBEAT_INTERVAL = 30;

    /**
     * Guards queues: addQueue takes the write lock and getQueues takes the read lock.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Keyed by Queue, which compares by topic only, so each topic has one list of started
     * consumers.
     */
    private Map<Queue, List<QueueConsumer>> queueConsumers = new ConcurrentHashMap<Queue, List<QueueConsumer>>();
    private ScheduledExecutorService scheduledThreadExecutor;

    /**
     * Turns on the expired-message check and is passed to every consumer as its backup flag.
     */
    private boolean supportRecycle = false;
    private int recycleInterval = DEFAULT_RECYLE_INTERVAL;

    private int heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;

    private int consumerExecutorHeartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;

    /**
     * When false, doStart returns after its assertions and starts no consumers or scheduled tasks.
     */
    private Boolean isStart = true;

    private JedisExecutor jedisExecutor;

    private ExecutorService consumerExecutor;

    private CallbackExecutor callbackExecutor;

    private QueueLengthMonitor queueLengthMonitor;

    /**
     * A set of Queue, so a topic listed twice keeps only its first entry.
     */
    private Collection<Queue> queues = new HashSet<Queue>();

    @Autowired(required = false)
    private Metrics metrics;

    @Override
    public void afterPropertiesSet() throws Exception {
        start();
    }

    @Override
    public void destroy() throws Exception {
        stop();
    }

    @Override
    protected void doStart() {
        // These checks run before the isStart check, so even a disabled container needs both
        // executors.
        Assert.notNull(jedisExecutor);
        Assert.notNull(callbackExecutor);

        if (!isStart) {
            log.info("ConsumerContainer not start {}", isStart);
            return;
        }

        // The default cached pool creates a thread whenever none is idle, so every submitted
        // consumer gets a thread with no upper bound.
        if (consumerExecutor == null) {
            consumerExecutor = Executors.newCachedThreadPool(new ConsumerThreadFactory());
        }

        // With no queues, doStart returns before creating the scheduled pool, so no monitoring
        // runs and scheduledThreadExecutor stays null, which doStop allows for.
        if (queues == null || queues.isEmpty()) {
            return;
        } else {
            for (Queue queue : queues) {
                startQueueConsumer(queue, queue.consumerCount);
            }
        }


        // Three threads, one for each periodic task this method can schedule.
        scheduledThreadExecutor = Executors.newScheduledThreadPool(3 );

        // Each task first runs after 5 seconds, and each later run starts its delay when the
        // previous run ends.
        scheduledThreadExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (consumerExecutor == null) {
                    return;
                }
                // The default pool from newCachedThreadPool is a ThreadPoolExecutor, which exposes
                // these counters.
                ThreadPoolExecutor executor = (ThreadPoolExecutor)consumerExecutor;
                log.trace(String.format("consumer-executor-monitor: [%d/%d] Active=%d, Completed=%d, Task=%d, isShutdown=%s, isTerminated=%s",
                        executor.getPoolSize(), executor.getCorePoolSize(),
                        executor.getActiveCount(), executor.getCompletedTaskCount(),
                        executor.getTaskCount(), executor.isShutdown(), executor.isTerminated()));
            }
        }, 5, consumerExecutorHeartbeatInterval, TimeUnit.SECONDS);

        // The monitor receives the live queues collection on each run every 15 seconds, so queues
        // added later are included.
        queueLengthMonitor = new QueueLengthMonitor();
        queueLengthMonitor.setJedisExecutor(this.jedisExecutor);
        scheduledThreadExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                queueLengthMonitor.refresh(queues);
            }
        }, 5, 15, TimeUnit.SECONDS);

        if (supportRecycle) {
            scheduledThreadExecutor.scheduleWithFixedDelay(new Runnable() {

                @Override
                public void run() {
                    try {
                        Iterator<Entry<Queue, List<QueueConsumer>>> iterator = queueConsumers.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Entry<Queue, List<QueueConsumer>> entry = iterator.next();
                            if (entry.getValue() == null) {
                                continue;
                            }
                            // Only the first consumer of each queue runs the check, so with three
                            // consumers on a topic it happens once per topic per recycleInterval.
                            QueueConsumer consumer = entry.getValue().get(0);
                            if (consumer == null) {
                                continue;
                            }

                            // The inner catch lets the remaining queues be checked. The outer
                            // catch keeps the task alive, because a periodic task that throws gets
                            // no further runs.
                            try {
                                consumer.checkExpireMessage();
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }, 5, recycleInterval, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void doStop() {
        // Each consumer is stopped in its own try, so one failure does not keep the others
        // running.
        Iterator<Entry<Queue, List<QueueConsumer>>> iterator = queueConsumers.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Queue, List<QueueConsumer>> entry = iterator.next();
            if (entry.getValue() == null) {
                continue;
            }
            for (QueueConsumer consumer : entry.getValue()) {
                try {
                    consumer.stop();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        // Waits up to 30 seconds for consumer tasks to end, then up to 10 seconds for the
        // scheduled tasks.
        if (consumerExecutor != null) {
            ThreadUtils.shutdownAndAwaitTermination(consumerExecutor, 30, TimeUnit.SECONDS);
        }
        if (scheduledThreadExecutor != null) {
            ThreadUtils.shutdownAndAwaitTermination(scheduledThreadExecutor, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * Queues are matched by topic. A new topic starts its consumers only while the container is
     * running. While it runs, a known topic is topped up to the given queue's consumerCount,
     * surplus consumers are never stopped, and the stored Queue keeps its own count.
     */
    public void addQueue(Queue queue) {
        lock.writeLock().lock();
        try {
            if (!queues.contains(queue)) {
                queues.add(queue);

                if (isRunning()) {
                    startQueueConsumer(queue, queue.consumerCount);
                }
            } else if (isRunning()) {
                // For example, a known topic with 2 started consumers and a new queue count of 5
                // gets 3 more consumers.
                int startedCount = 0;
                List<QueueConsumer> consumers = queueConsumers.get(queue);
                if (consumers != null) {
                    startedCount = consumers.size();
                }

                if (queue.consumerCount > startedCount) {
                    startQueueConsumer(queue, (queue.consumerCount - startedCount));
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Each consumer is submitted before being recorded, and the list for a topic is created on its
     * first consumer. A count of zero or less starts none.
     */
    protected void startQueueConsumer(Queue queue, int consumerCount) {
        for (int i = 0; i < consumerCount; i++) {
            QueueConsumer consumer = initConsumer(queue, jedisExecutor, callbackExecutor);
            consumerExecutor.submit(consumer);

            List<QueueConsumer> consumers = queueConsumers.get(queue);
            if (consumers == null) {
                consumers = new ArrayList<QueueConsumer>();
                queueConsumers.put(queue, consumers);
            }
            consumers.add(consumer);
        }
    }

    /**
     * Returns a read-only view of the live set rather than a copy, so queues added later show
     * through it.
     */
    public Collection<Queue> getQueues() {
        lock.readLock().lock();
        try {
            return Collections.unmodifiableCollection(queues);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Every consumer gets the container's heartbeat interval, and supportRecycle as its backup
     * flag. Metrics are attached only when a Metrics bean was injected or set.
     */
    protected QueueConsumer initConsumer(Queue queue, final JedisExecutor jedisExecutor, CallbackExecutor callbackExecutor) {
        QueueConsumer consumer = new QueueConsumer(queue, jedisExecutor, callbackExecutor, supportRecycle);
        consumer.setHeartbeatInterval(heartbeatInterval);
        if (metrics != null) {
            consumer.setMetrics(this.metrics);
        }
        return consumer;
    }

    /**
     * Only the template's executor is kept, so this and setJedisExecutor overwrite each other.
     */
    public void setJedisTemplate(JedisTemplate jedisTemplate) {
        this.jedisExecutor = jedisTemplate.getJedisExecutor();
    }


    public ScheduledExecutorService getScheduledThreadExecutor() {
        return scheduledThreadExecutor;
    }

    public ReadWriteLock getLock() {
        return lock;
    }

    public Map<Queue, List<QueueConsumer>> getQueueConsumers() {
        return queueConsumers;
    }

    public boolean isSupportRecycle() {
        return supportRecycle;
    }

    public int getRecycleInterval() {
        return recycleInterval;
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public int getConsumerExecutorHeartbeatInterval() {
        return consumerExecutorHeartbeatInterval;
    }

    public Boolean getIsStart() {
        return isStart;
    }

    public JedisExecutor getJedisExecutor() {
        return jedisExecutor;
    }

    public ExecutorService getConsumerExecutor() {
        return consumerExecutor;
    }

    public CallbackExecutor getCallbackExecutor() {
        return callbackExecutor;
    }

    public QueueLengthMonitor getQueueLengthMonitor() {
        return queueLengthMonitor;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public void setSupportRecycle(boolean supportRecycle) {
        this.supportRecycle = supportRecycle;
    }

    public void setRecycleInterval(int recycleInterval) {
        this.recycleInterval = recycleInterval;
    }

    public void setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public void setIsStart(Boolean isStart) {
        this.isStart = isStart;
    }

    public void setJedisExecutor(JedisExecutor jedisExecutor) {
        this.jedisExecutor = jedisExecutor;
    }

    public void setConsumerExecutor(ExecutorService consumerExecutor) {
        this.consumerExecutor = consumerExecutor;
    }

    public void setCallbackExecutor(CallbackExecutor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    public void setQueues(Collection<Queue> queues) {
        this.queues = queues;
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }

    /**
     * Names threads mqconsumer_pool-N-thread-M inside one thread group, and makes each thread
     * non-daemon at normal priority, so open consumers keep the JVM alive.
     */
    protected static class ConsumerThreadFactory implements ThreadFactory {

        private ThreadGroup DEFAULT_THREAD_GROUP = new ThreadGroup("framework-redis-mq");
        /**
         * Static, so each new factory takes the next pool number: a second factory's first thread
         * is mqconsumer_pool-2-thread-1.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);

        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        ConsumerThreadFactory() {
            group = DEFAULT_THREAD_GROUP;
            namePrefix = "mqconsumer_pool-" + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the JVM default.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }
}
