/*
 * Checks JedisLock on a live Redis. A name can be held by only one holder at a time, the lock key
 * carries the given expiry, and release frees the name. A holder whose lock passed to someone else
 * after expiry must not delete the new holder's key. Blank names and zero expiry are granted
 * without any Redis call.
 */
package com.autonavi.socolframework.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisLockTest {

    @Test
    public void acquireIsRefusedWhileHeldAndWorksAgainAfterRelease() {
        JedisPool pool = RedisTestSupport.newPool(2);
        try {
            JedisLock lock = new JedisLock(new JedisTemplate(pool));
            String name = RedisTestSupport.unique("lock");
            assertTrue(lock.acquire(name, 30));
            assertFalse(lock.acquire(name, 30));
            Jedis jedis = pool.getResource();
            try {
                // A TTL between 1 and 30 shows the key was written with the 30-second expiry.
                long ttl = jedis.ttl(JedisLock.toLockKey(name));
                assertTrue(ttl > 0 && ttl <= 30);
            } finally {
                jedis.close();
            }
            lock.release(name);
            assertTrue(lock.acquire(name, 30));
            // Its expiry passes and another holder takes it: the first holder's release leaves it.
            Jedis other = pool.getResource();
            try {
                // Deleting the key has the same effect as the expiry described above, so a second
                // lock can take the name.
                other.del(JedisLock.toLockKey(name));
                assertTrue(new JedisLock(new JedisTemplate(pool)).acquire(name, 30));
                lock.release(name);
                // The first lock's release leaves the second holder's key in place.
                assertTrue(other.exists(JedisLock.toLockKey(name)));
                other.del(JedisLock.toLockKey(name));
            } finally {
                other.close();
            }
        } finally {
            pool.close();
        }
    }

    @Test
    public void blankNameOrNoExpiryIsAcquiredWithoutRedis() {
        // With a null executor, any Redis call would fail, so these passing calls show the blank
        // and zero-expiry paths never reach Redis.
        JedisLock lock = new JedisLock((JedisExecutor) null);
        assertEquals(Boolean.TRUE, lock.acquire(" ", 10));
        assertEquals(Boolean.TRUE, lock.acquire("name", 0));
        lock.release("");
    }
}
