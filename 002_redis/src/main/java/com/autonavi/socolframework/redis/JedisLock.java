package com.autonavi.socolframework.redis;

import com.autonavi.socolframework.redis.support.JedisUtils;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.JedisCommands;

/**
 * Lock held as a Redis key with an expiry, so a holder that never releases frees it after
 * expireSeconds.
 */
public class JedisLock {

    private final JedisExecutor jedisExecutor;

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
        final String value = String.valueOf(System.currentTimeMillis());
        return jedisExecutor.execute(new JedisExecutor.Callback<Boolean>() {
            @Override
            public Boolean execute(JedisCommands jedisCmd) {
                // SET with NX and EX sets the value and the expiry in one step. An existing key
                // gives no OK status, so this yields false.
                String statusCode = jedisCmd.set(key, value, "NX", "EX", expireSeconds);
                return JedisUtils.isStatusOk(statusCode);
            }
        });
    }

    /**
     * Deletes the key unconditionally. A blank name does nothing.
     */
    public void release(final String lockName) {
        if (StringUtils.isBlank(lockName)) {
            return;
        }
        final String key = toLockKey(lockName);
        jedisExecutor.execute(new JedisExecutor.CallbackNoResult() {
            @Override
            public void execute(JedisCommands jedisCmd) {
                jedisCmd.del(key);
            }
        });
    }

    private static final String LOCK_KEY_PREFIX = "_antelope_lock_";

    public static String toLockKey(String lockName) {
        return LOCK_KEY_PREFIX + lockName;
    }
}
