/*
 * Runs against a live Redis to check JedisExecutor's callback kinds. A SimpleJedisExecutor over a
 * single connection is checked for pipeline and transaction replies, and for staying usable after
 * a callback throws. The JedisTemplate proxy is checked in two ways: each call takes its own
 * pooled connection, so two threads can share one executor, and the connection goes back to the
 * pool when a callback throws.
 */
package com.autonavi.socolframework.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.PipelineBase;
import redis.clients.jedis.Transaction;

public class JedisExecutorTest {

    @Test
    public void simpleExecutorReturnsPipelineRepliesInOrderAndExecReplies() {
        final String key = RedisTestSupport.unique("pipe");
        Jedis jedis = new Jedis(RedisTestSupport.HOST, RedisTestSupport.PORT);
        try {
            // One raw connection with no pool: every call below shares it, so a pipeline or
            // transaction that fails must leave it ready for the next command.
            JedisExecutor executor = new SimpleJedisExecutor(jedis);
            List<Object> replies = executor.execute(new JedisExecutor.PipelineCallback() {
                @Override
                public void execute(PipelineBase pipeCmd) {
                    pipeCmd.set(key, "1");
                    pipeCmd.incr(key);
                    pipeCmd.get(key);
                }
            });
            // Replies come back in command order: SET gives "OK", INCR turns "1" into 2L, and GET
            // reads "2".
            assertEquals(Arrays.<Object>asList("OK", 2L, "2"), replies);

            List<Object> execReplies = executor.execute(new JedisExecutor.TransactionCallback() {
                @Override
                public void execute(Transaction txCmd) {
                    txCmd.incrBy(key, 10);
                    txCmd.del(key);
                }
            });
            // EXEC replies in queue order: INCRBY 10 on 2 gives 12L, and DEL of the one key gives
            // 1L.
            assertEquals(Arrays.<Object>asList(12L, 1L), execReplies);

            // A callback that throws leaves the connection ready for the next command.
            try {
                executor.execute(new JedisExecutor.PipelineCallback() {
                    @Override
                    public void execute(PipelineBase pipeCmd) {
                        pipeCmd.set(key, "piped");
                        throw new IllegalStateException();
                    }
                });
                fail();
            } catch (IllegalStateException expected) {
            }
            try {
                executor.execute(new JedisExecutor.TransactionCallback() {
                    @Override
                    public void execute(Transaction txCmd) {
                        txCmd.set(key, "queued");
                        throw new IllegalStateException();
                    }
                });
                fail();
            } catch (IllegalStateException expected) {
            }
            // The pipelined SET was sent before the throw and took effect. The transaction's
            // queued SET never did, so GET still sees "piped".
            assertEquals("piped", jedis.get(key));
            jedis.del(key);
        } finally {
            jedis.close();
        }
    }

    @Test
    public void templateServesTwoThreadsAtOnce() throws Exception {
        // Two connections: the BRPOP thread holds one while the test thread takes the other.
        JedisPool pool = RedisTestSupport.newPool(2);
        final JedisExecutor executor = new JedisTemplate(pool).getJedisExecutor();
        final String list = RedisTestSupport.unique("blocked");
        final String key = RedisTestSupport.unique("free");
        // One extra thread runs the blocking call; the test thread is the second user of the
        // executor.
        ExecutorService threads = Executors.newSingleThreadExecutor();
        try {
            Future<List<String>> blocked = threads.submit(new java.util.concurrent.Callable<List<String>>() {
                @Override
                public List<String> call() {
                    return executor.execute(new JedisExecutor.Callback<List<String>>() {
                        @Override
                        public List<String> execute(JedisCommands jedisCmd) {
                            // BRPOP waits up to 5 seconds for an element on the list.
                            return jedisCmd.brpop(5, list);
                        }
                    });
                }
            });
            // Gives the other thread time to enter BRPOP before the push below.
            Thread.sleep(200);
            // While the other thread waits in BRPOP, this one gets its own connection.
            long started = System.currentTimeMillis();
            executor.execute(new JedisExecutor.CallbackNoResult() {
                @Override
                public void execute(JedisCommands jedisCmd) {
                    jedisCmd.set(key, "v");
                    jedisCmd.lpush(list, jedisCmd.get(key));
                }
            });
            // BRPOP replies with the list name and the popped value; here the value is "v", as
            // read back through GET.
            assertEquals(Arrays.asList(list, "v"), blocked.get(2, TimeUnit.SECONDS));
            // Finishing well under BRPOP's 5-second timeout shows the push woke it, not the
            // timeout.
            assertTrue(System.currentTimeMillis() - started < 2000);
        } finally {
            threads.shutdownNow();
            pool.close();
        }
    }

    @Test
    public void templateReturnsTheConnectionWhenTheCallbackThrows() {
        // A pool of one: if a throwing callback kept its connection, the later calls would find
        // none free.
        JedisPool pool = RedisTestSupport.newPool(1);
        JedisExecutor executor = new JedisTemplate(pool).getJedisExecutor();
        try {
            // Three failures in a row each need the single connection back in the pool before the
            // next call.
            for (int i = 0; i < 3; i++) {
                try {
                    executor.execute(new JedisExecutor.BasicCallbackNoResult() {
                        @Override
                        public void execute(redis.clients.jedis.BasicCommands basicCmd) {
                            throw new IllegalStateException("callback failed");
                        }
                    });
                    fail();
                } catch (IllegalStateException expected) {
                    // The proxy rethrows the callback's own exception, not the
                    // InvocationTargetException wrapper.
                    assertEquals("callback failed", expected.getMessage());
                }
            }
            // PING still answering proves the one connection was returned and is usable.
            assertEquals("PONG", executor.execute(new JedisExecutor.BasicCallback<String>() {
                @Override
                public String execute(redis.clients.jedis.BasicCommands basicCmd) {
                    return basicCmd.ping();
                }
            }));
        } finally {
            pool.close();
        }
    }
}
