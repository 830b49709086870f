package com.autonavi.socolframework.redis;

import com.autonavi.socolframework.redis.support.JedisUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.JedisCommands;

/**
 * Lock held as a Redis key with an expiry, so a holder that never releases frees it after
 * expireSeconds.
 */
public class JedisLock {

    private final JedisExecutor jedisExecutor;

    // The value each thread set for each lock key it acquired through this lock, so that release
    // deletes only a key that still holds it.
    private final ThreadLocal<Map<String, String>> heldValues = new ThreadLocal<Map<String, String>>() {
        @Override
        protected Map<String, String> initialValue() {
            return new HashMap<String, String>();
        }
    };

    public JedisLock(JedisExecutor jedisExecutor) {
        this.jedisExecutor = jedisExecutor;
    }

    public JedisLock(JedisTemplate jedisTemplate) {
        this.jedisExecutor = jedisTemplate.jedisExecutor;
    }

    public Boolean acquire(final String lockName, final int expireSeconds) {
        // A blank name or a non-positive expiry is reported as acquired without touching Redis.
        if (StringUtils.isBlank(lockName) || expireSeconds <= 0) {
            return Boolean.TRUE;
        }
        final String key = toLockKey(lockName);
        final String value = UUID.randomUUID().toString().replace("-", "");
        Boolean acquired = jedisExecutor.execute(new JedisExecutor.Callback<Boolean>() {
            @Override
            public Boolean execute(JedisCommands jedisCmd) {
                // SET with NX and EX sets the value and the expiry in one step. An existing key
                // gives no OK status, so this yields false.
                String statusCode = jedisCmd.set(key, value, "NX", "EX", expireSeconds);
                return JedisUtils.isStatusOk(statusCode);
            }
        });
        if (acquired) {
            heldValues.get().put(key, value);
        }
        return acquired;
    }

    /**
     * Deletes the key only while it holds the value that this thread's acquire set, so a lock that
     * expired and was taken by another holder stays. A blank name does nothing.
     */
    public void release(final String lockName) {
        if (StringUtils.isBlank(lockName)) {
            return;
        }
        final String key = toLockKey(lockName);
        final String value = heldValues.get().remove(key);
        jedisExecutor.execute(new JedisExecutor.CallbackNoResult() {
            @Override
            public void execute(JedisCommands jedisCmd) {
                if (value != null && value.equals(jedisCmd.get(key))) {
                    jedisCmd.del(key);
                }
            }
        });
    }

    private static final String LOCK_KEY_PREFIX = "_antelope_lock_";

    public static String toLockKey(String lockName) {
        return LOCK_KEY_PREFIX + lockName;
    }
}
