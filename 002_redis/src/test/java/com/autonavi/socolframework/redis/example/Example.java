/*
 * A command-line demo. main sends each argument on one topic through the producer bean, and
 * PrintingCallback counts down a shared latch per delivery. main waits on that latch, then reads
 * the queue lengths the container's monitor stored. The latch must be replaced before anything is
 * sent, so each delivery counts down the latch main awaits.
 */
package com.autonavi.socolframework.redis.example;

import com.autonavi.socolframework.redis.mq.AbstractCallback;
import com.autonavi.socolframework.redis.mq.ConsumerContainer;
import com.autonavi.socolframework.redis.mq.Queue;
import com.autonavi.socolframework.redis.mq.QueueNameBuilder;
import com.autonavi.socolframework.redis.mq.QueueProducer;
import com.autonavi.socolframework.redis.mq.protocol.Delivery;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Starts the Spring context in example.xml, sends each argument as a message and prints what the
 * callback is given, then the queue lengths the container's monitor has stored.
 */
public class Example {

    static final String TOPIC = "example";
    /**
     * Starts at zero, so a countDown before main replaces it does nothing; main swaps in a latch
     * sized to the word count.
     */
    static CountDownLatch printed = new CountDownLatch(0);

    public static class PrintingCallback extends AbstractCallback {
        @Override
        public String topic() {
            // Must match the topic main sends on, or the words never reach this callback.
            return TOPIC;
        }

        @Override
        public void execute(Delivery delivery) {
            System.out.println("callback got: " + delivery.getPayload());
            printed.countDown();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: Example WORD... (sends each word through Redis to a callback that prints it)");
            System.exit(2);
        }
        // One count per word: three words need three callback runs before await returns.
        printed = new CountDownLatch(args.length);
        GenericXmlApplicationContext context = new GenericXmlApplicationContext("example.xml");
        // Taken right after startup. Sleeping until started + 6000 ensures at least 6 seconds have
        // passed, beyond the first store at 5 seconds.
        long started = System.currentTimeMillis();
        try {
            QueueProducer producer = context.getBean(QueueProducer.class);
            for (String word : args) {
                System.out.println("sent " + word + " as " + producer.send(TOPIC, word));
            }
            // Exits with 1 if not every word came back in 30 seconds; usage errors exit with 2.
            if (!printed.await(30, TimeUnit.SECONDS)) {
                System.err.println("not every message came back within 30 seconds");
                System.exit(1);
            }
            // The container stores the queue lengths 5 seconds after it starts, then every 15.
            Thread.sleep(Math.max(0, started + 6000 - System.currentTimeMillis()));
            ConsumerContainer container = context.getBean(ConsumerContainer.class);
            // Maps each queue name to its stored length, held as a string.
            Map<String, String> lengths = container.getQueueLengthMonitor().get();
            for (Queue queue : container.getQueues()) {
                // Lengths are keyed by the queue name built from the topic, not by the topic
                // itself.
                String name = QueueNameBuilder.name(queue.getTopic());
                System.out.println("queue " + name + " length " + lengths.get(name));
            }
        } finally {
            context.close();
        }
    }
}
